/*
 * Holds the state of one card as plain package-private fields with no methods. Every field starts
 * at Java's default of zero until other code assigns it.
 */
package com.dalrevan.ShangHaiCard13Lite;

/**
 * 卡牌記錄 — 單張卡牌的狀態資料。
 */
class CardRecord {

    int sortKey;
    int value;
    int count;
    int origin;
    int suit;
    int flip;
    int shiftX;
    short imageId;
    short state;
    byte isFlipped;
    short flags;
    short activated;
    short frameHeight;
    short frame;
    short tile;
    short tileDx;
    byte startFrame;
    byte frameCount;
    int x;
    int y;
    short offsetX;
    short offsetY;
    byte flagByte;
    short shiftY;
    byte waitReload;
    int waitCount;
    short frameWidth;
    int lastSortKey;
    int lastValue;
    short scriptStart;
    short scriptPos;
    int param1;
}
