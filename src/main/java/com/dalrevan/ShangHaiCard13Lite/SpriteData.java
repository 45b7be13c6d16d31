package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;

/**
 * Plain data holder for a sprite's tables, tile set and frame sequence, with no behavior.
 */
class SpriteData {
	int offsetX, offsetY, rowCount, colCount;
	short[][] pixelTable;
	short[][] colorTable;
	short[][] maskTable;
	short[] widthTable;
	short[] heightTable;
	int tileWidth, tileHeight;
	BitmapWrapper tileSet;
	short[] frameIndices;
	int frameCursor;
	int frameCount;
}
