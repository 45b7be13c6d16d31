/*
 * A plain holder for one sprite's bitmap, tint, palette key, tile size, and clip, part and size
 * tables, which other code fills and reads.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;

class SpriteData {
	int tintRed, tintGreen, tintBlue, paletteKey;
	short[][] partClips;
	short[][] partX;
	short[][] partY;
	short[] widthTable;
	short[] heightTable;
	int tileWidth, tileHeight;
	BitmapWrapper image;
	short[] clips;
	int sequenceCount;
	int clipCount;
}
