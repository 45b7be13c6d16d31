/*
 * Decodes an image from a slice of a byte array and reports its size, with 0 for width and height
 * when decoding yields no bitmap.
 */
package com.melrovo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapWrapper {
	
	public Bitmap bitmap;
	
	public BitmapWrapper(byte[] data, int offset, int length) {
		bitmap = BitmapFactory.decodeByteArray(data, offset, length);
	}
	public int getWidth()
	{
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap == null ? 0 : bitmap.getHeight();
	}
}
