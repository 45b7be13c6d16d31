/*
 * Holds layout mode, origin and margins; setDefaults sets every field except originY.
 */
package com.dalrevan.ShangHaiCard13Lite;

class LayoutBounds {
  int mode;
  int marginLeft;
  int originX;
  int originY;
  int marginTop;

  void setDefaults() {
    marginTop = 11;
    marginLeft = 9;
    originX = 0;
    mode = 1;
  }
}
