/*
 * Groups numeric fields and a CardSprite reference into a plain mutable record with no behaviour.
 */
package com.dalrevan.ShangHaiCard13Lite;

/**
 * Plain data record.
 */
class CellRecord {
   short rank;
   int score;
   int bonus;
   short minX;
   short maxX;
   int posX;
   int posY;
   byte kind;
   byte level;
   int ticks;
   int delay;
   int lifeTime;
   CardSprite target;
}
