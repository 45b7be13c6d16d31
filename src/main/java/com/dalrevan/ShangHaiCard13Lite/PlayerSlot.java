/*
 * Tracks the three seats other than seat 0: each one's screen spot, a state mirrored into a
 * CardRecord, a countdown that resets that state, and a score panel. setResources must run first,
 * because drawText and update draw through the static renderer and image bank. layoutSlots places
 * the seats, and drawText picks a text line, sets the state and hands the line to a DialogBox.
 * update counts down, draws, and reports whether the slot is still active.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

class PlayerSlot {

    static ScreenRenderer canvas;
    static ImageBank resources;
    static GameDataLoader dataLoader;
    int x;
    int y;
    CardRecord hud;
    /**
     * Calls to update left before the state returns to 0; -1 means never, because update acts only
     * on a positive or zero delay.
     */
    int delay;
    /**
     * Bits read by update: 64 makes it return false at once, 4 draws the score panel with 32
     * choosing number style 1 over 2, 16 draws a badge, and 8 ends activity.
     */
    int flags;
    int state;
    int turnOrder;
    int sortBase;
    int value;

    static void setResources(ScreenRenderer renderer, ImageBank images, GameDataLoader loader) {
        canvas = renderer;
        resources = images;
        dataLoader = loader;
    }

    /**
     * Seat 0 gets no slot; seats 1 to 3 fill slots[0] to slots[2], and turnOrder records the 1-based
     * turn order counted from CardSprite.startSeat. With startSeat 2 the seats run 2, 3, 0, 1, so
     * slots[1].turnOrder is 1, slots[2].turnOrder is 2 and slots[0].turnOrder is 4. A negative startSeat would give a
     * negative seat.
     */
    static void layoutSlots(PlayerSlot[] slots, int[] spawncards) {
        int[] playerX = {60, 230, 400};
        int[] playerY = {160, 140, 155};

        int nextSeat = CardSprite.startSeat;

        for (int turn = 0; turn < 4; turn++)//遍历一人人打牌
        {
            int playerId = nextSeat++ % 4;

            if (playerId != 0) {
                playerId--;//设置出牌座次
                // sortBase is one above the seat's spawncards entry, and setState layers hud 10
                // above that.
                slots[playerId].sortBase = spawncards[playerId] + 1;
                slots[playerId].turnOrder = turn + 1;
                slots[playerId].x = playerX[playerId];//设置座位X坐标
                slots[playerId].y = playerY[playerId];//设置座位Y坐标
                slots[playerId].flags = 1;//设置标志
                slots[playerId].delay = 0;

            }

        }

    }

    void setState(int newState, int newDelay) {
        // Sending the current state again keeps the running delay, but hud is refreshed on every
        // call.
        if (state != newState) {
            state = newState;
            delay = newDelay;

        }

        hud.sortKey = sortBase + 10;//层级
        hud.value = state;//当前状态

    }

    /**
     * textType must be 0, 1 or 2 because it indexes the three-entry tables, and seed must be
     * non-negative for the modulo to give a valid line.
     */
    void drawText(int textType, int textIdx, int animIdx, DialogBox textBox, int styleIdx, int seed, int dur) {
        int[] pointerOffsetX = {1, 1, 1};
        int[] pointerOffsetY = {2, 2, 2};
        int[] boxY = {12, 4, 12};

        int[] pointerFlags = {64, 16, 32};
        int flags = pointerFlags[textType];

        StringBuffer text = new StringBuffer(32);

        int fontType = GameDataLoader.levelTable[styleIdx];
        int lineIdx = seed % GameDataLoader.textGrid[fontType][textIdx].length;

        int textWidth = canvas.measureText(GameDataLoader.textGrid[fontType][textIdx][lineIdx]);
        int textAlign = 24;
        // Rounds the width down to a multiple of 24, so 100 becomes 96.
        textWidth = textWidth / textAlign * textAlign;

        int typeX = 0;
        // Type 0 sits 40 pixels right of the slot; types 1 and 2 center the rounded width on the
        // screen and then shift right by 50 or 20. With logicalWidth 320 and width 96, type 1
        // gives x 162.
        if (textType == 0) {
            typeX = x + typeX + 40;
        } else if (textType == 1) {

            typeX = typeX + (ScreenRenderer.logicalWidth - textWidth >> 1);
            typeX = typeX + 50;
        } else {

            typeX = typeX + (ScreenRenderer.logicalWidth - textWidth >> 1);
            typeX = typeX + 20;
        }

        setState(animIdx, dur);
        int pointerX = pointerOffsetX[textType];
        int pointerY = pointerOffsetY[textType];

        text.delete(0, text.length());
        text.append(GameDataLoader.textGrid[fontType][textIdx][lineIdx]);

        String[] lines = {new String(text.toString())};
        // flags | 14 adds bits 2, 4 and 8 to the pointer flag chosen by textType.
        textBox.setText(lines, 1, typeX, boxY[textType], canvas.argbColor(0, 0, 0), canvas.argbColor(255, 255, 255), flags | 14, pointerX, pointerY, dur);
    }

    boolean update() {
        boolean active = true;
        if ((flags & 64) != 0) {
            active = false;
        } else {
            if (delay > 0) {
                --delay;
            } else if (delay == 0) {
                setState(0, -1);
            }

            if ((flags & 4) != 0) {
                BitmapWrapper finalImage = resources.getImage(44);

                canvas.drawImage(finalImage, x - 50, y - 2);

                if ((flags & 32) != 0) {

                    GameHelper.drawNumber(x - 24, y + 1, 1, value, 5, 1, canvas, resources);

                } else {

                    GameHelper.drawNumber(x - 24, y + 1, 2, value, 5, 1, canvas, resources);

                }
                finalImage = resources.getImage(83);

                canvas.drawImage(finalImage, x - 48, y - 1);

            }

            BitmapWrapper badge;
            // Bit 16 draws the badge and is checked before bit 8; either one makes update return
            // false.
            if ((flags & 16) != 0) {
                badge = resources.getImage(84);

                canvas.drawImage(badge, x - 43, y - 32 - 6);

                active = false;
            } else if ((flags & 8) != 0) {
                active = false;
            }
        }

        return active;
    }
}
