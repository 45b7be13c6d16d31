package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;

/**
 * Recoloured copies of one image with the tint or key each was made with. ImageBank caps count
 * at 3 and then keeps writing slot 3, so the arrays hold four.
 */
class ImageVariants {
	byte count;
	BitmapWrapper[] images = new BitmapWrapper[4];
	int[] red = new int[4];
	int[] green = new int[4];
	int[] blue = new int[4];
	int[] keys = new int[4];
}
