/*
 * Keeps one card's screen position, movement and draw state, with static tables and scratch arrays
 * shared by every card. drawCards takes a range of cards and orders it by sortKey through the
 * shared sortKeys scratch. It draws each visible card from one of two image sheets, then makes a
 * second pass that redraws face-up cards whose owner is 0 over the rest. stepX and stepY move a
 * card toward targetX and targetY in fixed-point steps of thousandths of a pixel, and isAtTarget
 * reports when both axes have arrived.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

class CardSprite {

    /**
     * Source y of each rotation's row in the sheets, one 90-pixel card height apart; rotationIndex
     * 0 to 3 picks the row.
     */
    static final int[] ROTATION_ROW_Y = {0, 90, 180, 270};
    static int counter;
    static int[] xTable = null;
    static int[] faceColumnX = null;

    /**
     * xFixed and yFixed are x and y scaled by 1000, and dx and dy are the per-step move in the
     * same scale; stepX derives x from xFixed, so xFixed has to start at x times 1000 or the first
     * step jumps.
     */
    int xFixed;
    int yFixed;
    int dx;
    int dy;
    int targetX;
    int targetY;

    int rotationIndex;
    int faceIndex;
    /**
     * Bits read by drawCards: 8 hides the card, 2 and 16 draw fixed regions of the extras sheet, 1
     * draws the face at full size, 32 draws it at 0.9 scale, no face bit draws the back, and 4
     * raises the card by 15 pixels (16 for the back).
     */
    int flags;
    /**
     * Draw order key: cards are painted in the order the sort leaves them, so a later one covers
     * an earlier one.
     */
    int sortKey;
    int x;
    int y;

    int owner;

    static int startSeat;
    static int selected = 0;
    static int[][][] seatRows = new int[4][3][5];
    /**
     * Scratch for drawCards: row 0 holds card indices and row 1 their sortKeys, so a range must
     * end at or below 104.
     */
    static int[][] sortKeys = new int[2][104];
    private int lo;
    private int hi;


    /**
     * Both lookup tables are shared and built by the first instance. faceColumnX holds column offsets
     * 66 pixels apart, so face 3 starts at 198.
     */
    CardSprite() {
        if (xTable == null) {
            xTable = new int[16];

            for (int i = 0; i < 16; ++i) {
                xTable[i] = i * 13;
            }
        }

        if (faceColumnX == null) {
            faceColumnX = new int[55];

            for (int i = 0; i < 55; ++i) {
                faceColumnX[i] = i * 66;
            }
        }
    }

    static void drawCards(ScreenRenderer canvas, ImageBank resources, CardSprite[] cards, int from, int to) {

        BitmapWrapper faces = resources.getImage(4);
        BitmapWrapper extras = resources.getImage(7);


        for(int index=from;index<to;++index){
            sortKeys[0][index]=index;
            sortKeys[1][index]=cards[index].sortKey;
        }

        // The sort takes an inclusive end, hence to-1.
        ArrayUtils.quickSortPaired(sortKeys[1], sortKeys[0], from, to-1);

        for(int index=from;index<to;++index){

            int idx = sortKeys[0][index];


            // A rotationIndex above 3 would run past ROTATION_ROW_Y.
            if (cards[idx] == null || (cards[idx].flags & 8) != 0 || cards[idx].rotationIndex > 3)//移除的牌
            {
                continue;
            }

            int rotation = cards[idx].rotationIndex;
            int cardFlags = cards[idx].flags;
            int faceIndex = cards[idx].faceIndex;
            int drawX = cards[idx].x;//桌上出牌x
            int drawY = cards[idx].y;//桌上出牌y

            // Bits are tested in the order 2, 16, 1, 32, so a card with several of them set takes
            // only the first match.
            if ((cardFlags & 2) != 0) {
                canvas.drawRegion(extras, 198, 90, 26, 36, drawX, drawY);
            } else if ((cardFlags & 16) != 0) {
                canvas.drawRegion(extras, 198, 180, 40, 54, drawX, drawY);
            }else  if((cardFlags&1)!=0){
                System.out.println("who:" + cards[idx].owner);
                if ((cardFlags & 4) != 0) {
                    drawY -= 15;
                }
                // Faces 10 and up come from the extras sheet, shifted by 10: face 12 uses column
                // 2, at x 132.
                if(faceIndex>=10) {
                    canvas.drawRegion(extras, faceColumnX[faceIndex - 10], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY);
                }else {
                    canvas.drawRegion(faces, faceColumnX[faceIndex], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY);
                }
            }else if ((cardFlags & 32) != 0) {
                if ((cardFlags & 4) != 0) {
                    drawY -= 15;
                }
                if(faceIndex>=10) {
                    canvas.drawRegionScaled(extras, faceColumnX[faceIndex - 10], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY, 0.9f, 0.9f);
                }else {
                    canvas.drawRegionScaled(faces, faceColumnX[faceIndex], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY, 0.9f, 0.9f);
                }
            }else {
                if ((cardFlags & 4) != 0) {
                    drawY -= 16;
                }

                // The card back is column 3 of extras, at x 198, and always uses the unrotated row
                // 0.
                canvas.drawRegion(extras, faceColumnX[3], 0, 66, 90, drawX, drawY);
            }
        }

        // Walks the same sorted order again and redraws face-up cards owned by 0, so they end up
        // above every card drawn in the first pass.
        for(int index=from;index<to;++index) {
            int idx = sortKeys[0][index];

            if (cards[idx] != null && (cards[idx].flags & 8) == 0 && cards[idx].rotationIndex <= 3) {
                int rotation = cards[idx].rotationIndex;
                int cardFlags = cards[idx].flags;
                int faceIndex = cards[idx].faceIndex;
                int drawX = cards[idx].x;
                int drawY = cards[idx].y;
                if ((cardFlags & 2) == 0 && (cardFlags & 16) == 0 && (cardFlags & 1) != 0 && cards[idx].owner == 0) {
                    System.out.println("fgCardAppear--------");
                    if ((cardFlags & 4) != 0) {
                        drawY -= 15;
                    }

                    if (faceIndex >= 10) {
                        canvas.drawRegion(extras, faceColumnX[faceIndex - 10], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY);
                    }else {
                        canvas.drawRegion(faces, faceColumnX[faceIndex], ROTATION_ROW_Y[rotation], 66, 90, drawX, drawY);
                    }
                }
            }
        }

    }

    /**
     * lo and hi compare the position after one more step with the target, so lo < hi means the
     * step stays short of it. Example: x 100, dx 5000 and targetX 108 give 105 < 108, so xFixed
     * grows by 5000; at x 105 the next step would reach 110, so x snaps to 108. The short cast
     * keeps only 16 bits.
     */
    void stepX() {
        if (dx != 0) {
            lo = dx > 0 ? x + dx / 1000 : targetX;
            hi = dx > 0 ? targetX : x + dx / 1000;

            if (lo < hi) {
                xFixed = xFixed + dx;
                x = (short)(xFixed / 1000);
            } else {
                x = targetX;
            }

        }
    }

    /**
     * Works like stepX, on the vertical axis.
     */
    void stepY() {
        if (dy != 0) {
            lo = dy > 0 ? y + dy / 1000 : targetY;
            hi = dy > 0 ? targetY : y + dy / 1000;

            if (lo < hi) {
                yFixed = yFixed + dy;
                y = (short)(yFixed / 1000);
            } else {
                y = targetY;
            }

        }
    }

    boolean isAtTarget() {
        return x == targetX && y == targetY;
    }

}
