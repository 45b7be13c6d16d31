/*
 * Keeps static slot state shared by the whole game. countCards counts the filled places in one row
 * of CardSprite.seatRows[0]. pickSlot stores its choice in selectedSlot instead of returning it,
 * so callers read that field afterwards.
 */
package com.dalrevan.ShangHaiCard13Lite;

/**
 * 三槽系統 — 槽位佔用、數牌、選槽。
 *
 * 管理 3 個手牌槽位的佔用狀態，
 * 提供牌數統計（countCards）與選槽（pickSlot）。
 */
class CardSlots {
    /**
     * 99 means a slot has no owner, so all three start free.
     */
    static int[] slotOwner = {99, 99, 99};
    static int selectedSlot = 0;
    static final int[] slotX = {40, 200, 350};
    static int lastSlot;
    static int pendingSlot;
    static int tempCount;
    static int tempIndex;

    /**
     * slot must be 0..2. Capacities are 3, 5, 5, and 99 in seatRows marks an empty place.
     */
    static int countCards(int slot) { // 計算指定組合(top/middle/bottom)目前持有的牌數
        int[] sizes = {3, 5, 5};
        int count = 0;
        for (int i = 0; i < sizes[slot]; i++) {
            if (CardSprite.seatRows[0][slot][i] != 99) {
                count++;
            }
        }
        return count;
    }

    static void pickSlot(int slot, int who) { // 選擇第一個未佔用且非指定的槽位，沒有則用指定槽位
        // Acts only when the entry for who is 0; otherwise selectedSlot keeps its old value.
        // Example: owners 0, 99, 99 with slot 1 skip index 1 and select 2.
        if (slotOwner[who] == 0) {
            for (int i = 0; i < 3; i++) {
                if (slotOwner[i] == 99 && i != slot) {
                    selectedSlot = i;
                    return;
                }
            }
            selectedSlot = slot;
        }
    }
}
