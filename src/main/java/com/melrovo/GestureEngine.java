/*
 * Turns touches into per-slot input flags and those flags into press counts and states, and adds
 * little-endian byte helpers, a UTF-8 decoder and simple file and asset I/O. onTouch rotates the
 * point, tests it against sprite rectangles and sets bit 1 on the flag slot that keyMap names for
 * each hit or direction. update then passes bit 1 of each mapped flag to recordPress, whose counts
 * and states the isX queries read. clearKeys marks mapped flags with bit 2 so clearFlags can zero
 * them. keyMap, sprites, touch point and file state are static and shared; press tables and flags
 * belong to each instance.
 */
package com.melrovo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class GestureEngine {
	public static int offsetX = 0, offsetY = 0, screenWidth = 240, screenHeight = 320, rotation = 0;
	/**
	 * Slots 0 to 18 are filled by configure with flag indexes, and setKeyMap fills slots 21 and
	 * up, which onTouch reads as keyMap[20 + sprite].
	 */
	public static int[] keyMap = new int[32];
	public static int directionMask = 0;
	public static int touchX = 0;
	public static int touchY = 0;
	/**
	 * Sprite 0's rectangle is split into eight direction sectors by onTouch, and sprites 1 and up
	 * each flag their own keyMap entry.
	 */
	public static int[] spriteX = new int[10];
	public static int[] spriteY = new int[10];
	public static int[] spriteHalfW = new int[10];
	public static int[] spriteHalfH = new int[10];
	public static int[] spriteV = new int[10];
	public static int[] spriteW = new int[10];
	/**
	 * Bit 2 enables the sprite 0 direction test in onTouch.
	 */
	public static int gestureFlags = 0x07;
	/**
	 * Bit 1 means checkFile opened an existing file, bit 2 that the file exists or was created,
	 * and bit 4 is set after every openFile.
	 */
	public static int fileFlags = 0;
	private static FileOutputStream outStream = null;
	private static FileInputStream inStream = null;
	private static String filePath = null;
	static byte[] dataBuffer = new byte[4113];
	public static boolean ready = false;
	static Context appContext;

	public GestureEngine() {
		ready = false;
	}
	/**
	 * Masks the byte to 0..255, so byte -1 gives 255.
	 */
	public static int unsignedByte (byte b) { b += 256; return b & 0xFF; }
	/**
	 * Masks the short to 0..65535, so short -1 gives 65535.
	 */
	public static int unsignedShort (short s) { s += 65536; return s & 0xFFFF; } 
	/**
	 * Decodes the whole buffer as 1-, 2- and 3-byte UTF-8 sequences and drops U+FEFF, newline,
	 * carriage return, tab and backspace. A lead byte 0x80 to 0xBF or 0xF0 to 0xFF throws
	 * UTFDataFormatException. So does a sequence cut off at the end or a trailing byte not shaped
	 * 10xxxxxx.
	 */
	public static String readModifiedUtf8(byte[] buffer) throws UTFDataFormatException 
	{
	    StringBuffer result = new StringBuffer();
	    int offset = 0;
	    int b;
	    int b2, b3;
	    int limit = buffer.length;
	    char ch;
	    while (offset < limit) {
	        b = unsignedByte(buffer[offset++]);
	        switch (b & 0xf0) {
	            case 0xe0:
	                // offset already points past the lead byte, so two more bytes need offset + 2
	                // <= limit.
	                if (offset + 2 > limit) {
	                    // Truncated delimiter
	                    throw new UTFDataFormatException("truncated 3");
	                } else {
	                    b2 = unsignedByte(buffer[offset++]);
	                    b3 = unsignedByte(buffer[offset++]);
	                    if ((b2 & 0xc0) == 0x80 && (b3 & 0xc0) == 0x80) {
	                        // For E2 82 AC: (0x02 << 6) = 0x80, plus (0x2 << 12) = 0x2000, plus
	                        // 0x2C gives U+20AC.
	                        ch = (char)((b2 & 0x3f) << 6);
	                        ch = (char)(ch + ((b & 0x0f) << 12));
	                        ch = (char)(ch + (b3 & 0x3f));
	                        if (ch == '\uFEFF') {
	                            // Ignore BOM in the middle of a string.
	                        } else {
	                            result.append(ch);
	                        }
	                    } else {
	                        // Illegal values for 2-, or 3-byte encoding.
	                        throw new UTFDataFormatException("invalid format");
	                    }
	                }
	                break;
	            case 0xc0:
	            case 0xd0:
	                if (offset + 1 > limit) {
	                    // Truncated delimiter
	                    throw new UTFDataFormatException("truncated 2");
	                } else {
	                    b2 = unsignedByte(buffer[offset++]);
	                    if ((b2 & 0xc0) == 0x80) {
	                        // For C3 A9: (0x03 << 6) = 0xC0 plus 0x29 gives U+00E9.
	                        ch = (char)((b & 0x1f) << 6);
	                        ch = (char)(ch + (b2 & 0x3f));
	                        result.append(ch);
	                    } else {
	                        // Illegal values for 2-, or 3-byte encoding.
	                        throw new UTFDataFormatException("invalid format");
	                     }
	                }
	                break;
	            case 0x00:
	            case 0x10:
	            case 0x20:
	            case 0x30:
	            case 0x40:
	            case 0x50:
	            case 0x60:
	            case 0x70:
	                // 1-byte encoding.
	                if ( !((char)b == '\n' || (char)b == '\r' || (char)b == '\t' || (char)b == '\b') ) { // ignore newline, carriage return, tab, backspace
	                	result.append((char)b);
	                }
	                break;
	            case 0x80:
			case 0x90:
	            case 0xa0:
	            case 0xb0:
			case 0xf0:
			default:
	                // Illegal values for 1-byte encoding.
	                throw new UTFDataFormatException("format error");
	        }
	    }
	    return result.toString();
	}
	
	/**
	 * Stores little-endian, so 0x12345678 becomes 78 56 34 12 at off to off + 3; readInt reverses
	 * it.
	 */
	public static void writeInt(int value, byte[] buffer, int off) {
		buffer[off + 3] = (byte)((value >> 24)&0xff);
		buffer[off + 2] = (byte)((value >> 16)&0xff);
		buffer[off + 1] = (byte)((value >> 8)&0xff);
		buffer[off] = (byte)(value&0xff);
	}
	
	/**
	 * Calls skip with the remaining count until it is all skipped or skip returns 0 or less; any
	 * exception ends the loop silently.
	 */
	public static void skipFully(InputStream stream, long n) {
		long count = 0L;
		try {
			for (;;) {
				long c = stream.skip(n);
				count += c;
				if (c >= n || c <= 0L) {
					break;
				}
				n -= c;
				if (n <= 0L) {
					break;
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Reads into b from position 0 until b is full or read returns -1. A short stream leaves the
	 * tail of b unchanged, and exceptions end the loop silently.
	 */
	public static void readFully(InputStream stream, byte[] b) {
		int length = b.length, total = 0, n = 0;
		try {
			for (;;) {
				n = stream.read(b, total, length - total);
				total += n;
				if (n == -1) {
					break;
				}
				if (total >= length) {
					break;
				}
			}
		} catch (Exception ex) {}
	}
		
	public static void init()
	{
		
	}
	/**
	 * Overwrites the file at filePath with the first len bytes of data, so openFile must run first
	 * to set that path. An IOException closes the stream and is otherwise dropped.
	 */
	public static void saveFile(byte[] data, int len) {
			try {
				outStream = new FileOutputStream(GestureEngine.filePath);
				if (outStream != null) {
					BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
					bufStream.write(data, 0, len);
					bufStream.close();
					outStream.close();
				}
			} catch (IOException e) {
				try {
					if (outStream != null) outStream.close();
				} catch (IOException ex) {}
			}
			outStream = null;
	}
		
	/**
	 * Returns true only when the file already existed (bit 1). A new placeholder file sets bit 2
	 * only. Bits 1 and 2 are cleared first, so they tell of this call's file alone.
	 */
	public static boolean openFile(String name, byte[] buffer, int size)
	{
		// appContext must already be set by initialize, or this line has no context to read.
		GestureEngine.filePath = GestureEngine.appContext.getFilesDir() + "/" + name;
		fileFlags &= ~3;
		int result = checkFile(GestureEngine.filePath);
		// Bit 4 is set on every call, whatever checkFile found.
		fileFlags |= 4;
		return ((result & 0x01) != 0);
	}

	/**
	 * Opens and closes the path to test it, and on success sets bits 1 and 2. Otherwise it tries
	 * to create the file with placeholder bytes and on success sets bit 2 only. If both fail, it
	 * sets neither bit. It returns all of fileFlags, not just these bits.
	 */
	private static int checkFile(String path) {
		boolean canRead = false, exists = false;
		try {
			inStream = new FileInputStream(path);
			inStream.close();
			exists = true;
		} catch (FileNotFoundException e) {
			exists = false;
		} catch (IOException ex) {
			exists = false;
		}
		canRead = (inStream != null && exists);

		if ((inStream != null && canRead)) {
			inStream = null;
			fileFlags |= 1;
			fileFlags |= 2;
			return fileFlags;
		}

		// Create it
		if (!exists) {
			boolean created = true;
			try {
				outStream = new FileOutputStream(path);
				BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
				// New byte arrays are zero-filled, so the placeholder is 1024 zero bytes.
				byte[] b = new byte[1024];
				bufStream.write(b, 0, b.length); // Write place-holder data
				bufStream.close();
				outStream.close();
			} catch (FileNotFoundException e) {
				created = false;
			} catch (IOException ex) {
				created = false;
			}
			if (outStream != null && created) {
				outStream = null;
				fileFlags |= 2;
				return fileFlags;
			}
		}
		
		return fileFlags;
	}
	
	/**
	 * Reads up to size bytes of the file at filePath into data from index 0 in one read call; an
	 * IOException is dropped and can leave data partly or wholly as it was.
	 */
	public static void loadFile(byte[] data, int size) {
		try {
			inStream = new FileInputStream(GestureEngine.filePath);
			if (inStream != null) {
				BufferedInputStream bufStream = new BufferedInputStream(inStream);
				bufStream.read(data, 0, size);
				bufStream.close();
				inStream.close();
			}

		} catch (IOException ex) {

		}
		inStream = null;
	}
	
	/**
	 * Bytes 78 56 34 12 give 0x12345678.
	 */
	public static int readInt(byte[] data, int off) {
		return ((((((data[off + 3]&0xff) << 8) + (data[off + 2]&0xff)) << 8)
				 + (data[off + 1]&0xff)) << 8) + (data[off]&0xff);
	}

	/**
	 * Bytes FF 7F give 0x7FFF, and a high byte of 0x80 or more gives a negative short.
	 */
	public static short readShort(byte[] bytes, int off) {
		return (short)(((bytes[off + 1] & 0xff) << 8) + (bytes[off] & 0xff));
	}
	public static int invert (int n) { return ~n; }
	float length (float dx, float dy) {
		return (float)Math.sqrt (dx * dx + dy * dy);
	}
	
	float dot (float dx1, float dy1, float dx2, float dy2) {
		return dx1 * dx2 + dy1 * dy2;
	}
	
	/**
	 * Updates one press slot from whether its input is down this frame and returns the new count.
	 * While down, pressCount counts consecutive calls and pressState follows transitions from
	 * history, giving 1 on the first press from rest and 2 after that. On release, count and state
	 * go to 0. history is cleared only if the last down call was over 150 ms before now. So a
	 * release of 150 ms or less makes the next press start at state 2. pressCount is a byte and
	 * wraps to -128 after 127 down calls.
	 */
	public int recordPress (long now, int index, boolean down) {
		if (!down) {
			if (now - pressTime[index] > 150) {
				history[index] = 0;
			}
			pressCount[index] = 0;
			pressState[index] = 0;
		} else {
			++pressCount[index];
			pressTime[index] = now;
			pressState[index] = transitions[history[index]];
			history[index] = pressState[index];
		}
		return pressCount[index];
	}
	public long[] pressTime = new long[30];
	public byte[] pressState = new byte[30];
	public byte[] history = new byte[30];
	public byte[] pressCount = new byte[30];
	/**
	 * Bit 1 means the input for this slot is down, and bit 2 marks the slot for clearFlags.
	 */
	public byte[] flags = new byte[30];
	/**
	 * Indexed by history, so from 0 the next state is 1, and from 1 or 2 it is 2.
	 */
	public byte[] transitions = {1, 2, 2, 2};
	
	/**
	 * Zeroes every slot carrying bit 2, dropping its bit 1 too; slots with only bit 1 keep it.
	 */
	public void clearFlags() {
		for (int i = 29; i >= 0; --i) {
			if ((flags[i] & 2) != 0) {
				flags[i] = 0;
			}
		}
	}
	
	/**
	 * Scales (dx, dy) to length 1, so (3, 4) gives (0.6, 0.8). A zero vector makes scale infinite
	 * and both results NaN.
	 */
	void normalize (float dx, float dy, float[] result) {
		float scale = 1 / (float)Math.sqrt (dx * dx + dy * dy);
		result[0] = dx * scale;
		result[1] = dy * scale;
	}

	/**
	 * Indexes outside 0 to 29 are ignored, so keyMap entries past the flag table set nothing.
	 */
	public void setFlag(int index, byte flag)
	{
		if (index >= 30 || index < 0) {
			return;
		}
		flags[index] |= flag;
	}
	
	/**
	 * Maps input slots to flag indexes: 0 to 9 go to 7 to 16, 10 to 17 go to 18, 17, 19, 20, 21,
	 * 22, 23, 23, and 18 goes to 10. Slots from 21 up, set by setKeyMap, are left alone.
	 */
	public void configure(int rotation, int offsetX, int offsetY, int screenWidth, int screenHeight) {
		GestureEngine.rotation = rotation;
		
		keyMap[0] = 0 + 7;
		keyMap[1] = 1 + 7;
		keyMap[2] = 2 + 7;
		keyMap[3] = 3 + 7;
		keyMap[4] = 4 + 7;
		keyMap[5] = 5 + 7;
		keyMap[6] = 6 + 7;
		keyMap[7] = 7 + 7;
		keyMap[8] = 8 + 7;
		keyMap[9] = 9 + 7;
		keyMap[10] = 3 + 7 + 8;
		keyMap[11] = 2 + 7 + 8;
		keyMap[12] = 4 + 7 + 8;
		keyMap[13] = 5 + 7 + 8;
		keyMap[14] = 6 + 7 + 8;
		keyMap[15] = 7 + 7 + 8;
		keyMap[16] = 8 + 7 + 8;
		keyMap[17] = 8 + 7 + 8;
		keyMap[18] = 3 + 7;

		// Rotation 5 remaps slot 2 to 13, 4 to 9, 6 to 15 and 8 to 11, and the direction slots 12
		// to 15 to 22, 21, 19 and 20.
		if (rotation == 5) {
			keyMap[2] = 6 + 7;
			keyMap[6] = 8 + 7;
			keyMap[8] = 4 + 7;
			keyMap[4] = 2 + 7;

			keyMap[12] = 22;
			keyMap[13] = 21;
			keyMap[14] = 19;
			keyMap[15] = 20;
		}
		
		GestureEngine.offsetX = offsetX;
		GestureEngine.offsetY = offsetY;
		GestureEngine.screenWidth = screenWidth;
		GestureEngine.screenHeight = screenHeight;
	}

	/**
	 * Reads bit 1 of the flag at each of keyMap[0] to keyMap[16] and records it into a fixed press
	 * slot. Input slots 0 to 9 feed press slots 7 to 16, and slots 10 to 16 feed 18, 17 and 19 to
	 * 23. A rotation therefore changes which flag feeds a press slot, not the slot itself. Each
	 * call advances by one the count of every slot whose input is down.
	 */
	public void update(long now )
	{
		recordPress(now, 0 + 7, isFlagSet(keyMap[0]));
		recordPress(now, 1 + 7, isFlagSet(keyMap[1]));
		recordPress(now, 2 + 7, isFlagSet(keyMap[2]));
		recordPress(now, 3 + 7, isFlagSet(keyMap[3]));
		recordPress(now, 4 + 7, isFlagSet(keyMap[4]));
		recordPress(now, 5 + 7, isFlagSet(keyMap[5]));
		recordPress(now, 6 + 7, isFlagSet(keyMap[6]));
		recordPress(now, 7 + 7, isFlagSet(keyMap[7]));
		recordPress(now, 8 + 7, isFlagSet(keyMap[8]));
		recordPress(now, 9 + 7, isFlagSet(keyMap[9]));
		recordPress(now, 3 + 7 + 8, isFlagSet(keyMap[10]));
		recordPress(now, 2 + 7 + 8, isFlagSet(keyMap[11]));
		recordPress(now, 4 + 7 + 8, isFlagSet(keyMap[12]));
		recordPress(now, 5 + 7 + 8, isFlagSet(keyMap[13]));
		recordPress(now, 6 + 7 + 8, isFlagSet(keyMap[14]));
		recordPress(now, 7 + 7 + 8, isFlagSet(keyMap[15]));
		recordPress(now, 8 + 7 + 8, isFlagSet(keyMap[16]));
	}
	
	/**
	 * Sets the shared context used by openFile and readAsset, clears all 30 slots and applies the
	 * default layout; ready is false while this runs.
	 */
	public void initialize(Context appContext) {
		ready = false;
		GestureEngine.appContext = appContext;
		for (int i = 0; i < 30; ++i) {
			pressState[i] = 0;
			pressTime[i] = 0;
			history[i] = 0;
			pressCount[i] = 0;
			flags[i] = 0;
		}

		configure(0, 0, 0, 240, 320);
		ready = true;
	}

	/**
	 * map[0] becomes the flag index for sprite 1 in onTouch; more than 11 entries run past the
	 * 32-slot keyMap and throw ArrayIndexOutOfBoundsException.
	 */
	public void setKeyMap(int[] map)
	{

		for (int i = 0; i < map.length; ++i) {
			keyMap[0 + 21 + i] = map[i];
		}
	}

	/**
	 * Keeps the caller's arrays, so later changes to them show in onTouch; x, y and halfH must be
	 * at least as long as halfW, whose length onTouch loops by.
	 */
	public void setSprites(int[] x, int[] y, int[] halfW, int[] halfH)
	{
		spriteX = x; spriteY = y; spriteHalfW = halfW; spriteHalfH = halfH;
	}
	
	/**
	 * True only on the first down call of a press that starts from state 1, that is, one not
	 * following a release of 150 ms or less.
	 */
	public boolean isSinglePressed (int id) {
		return pressCount[id] == 1 && pressState[id] == 1;
	}
	
	public boolean isActive (int id) {
		return pressState[id] != 0;
	}
	
	/**
	 * True on count 1 and then on every even count: 1, 2, 4, 6 and so on.
	 */
	public boolean isHeld(int id) {
		return pressCount[id] == 1 || (pressCount[id] > 1 && (pressCount[id] & 1) == 0);
	}
	public boolean isFlagSet(int id)
	{
		return (flags[id] & 1) != 0;
	}

	/**
	 * With interval = 5: true at counts 1, 10, 15, 20. interval must not be 0 once the count passes 1.
	 */
	public boolean isRepeating (int id, int interval) {
		return pressCount[id] == 1 || (pressCount[id] > interval && pressCount[id] % interval == 0);
	}
	
	/**
	 * The rectangle is half-open: with x1 0 and x2 10, x 0 is inside and x 10 is not.
	 */
	public boolean isInsideBounds (int x, int y, int x1, int y1, int x2, int y2) {
		return x >= x1 && y >= y1 && x < x2 && y < y2;
	}
	
	/**
	 * Uses the touch point as stored by onTouch, after rotation.
	 */
	public boolean isTouchInRect (int x1, int y1, int x2, int y2) {
		int x = touchX;
		int y = touchY;
		return x >= x1 && y >= y1 && x < x2 && y < y2;
	}
	
	/**
	 * Strips one leading slash, opens the rest under the app's assets and reads available() bytes
	 * in one read call; any exception leaves the result null.
	 */
	public byte[] readAsset (String key) {		
		byte[] result = null;
		if (key.substring(0,1).equals("/")) { key = key.substring (1); }
		try {
			InputStream input = appContext.getAssets().open (key);
			result = new byte[input.available()];
			input.read (result);
			input.close ();
		} catch(Exception ex) {}
		return result;
	}	

	/**
	 * Turns acos of the cosine into degrees at 57.2958 per radian; for (0, -1) and (1, 0) the dot
	 * is 0, giving 90.
	 */
	float angleBetween (float x1, float y1, float x2, float y2) {
		return (float)((float)Math.acos ((double)dot (x1, y1, x2, y2) / length (x1, y1) * length (x2, y2)) * 57.2958);
	}
	
	/**
	 * Resets all 30 press and flag slots but leaves keyMap, sprites and ready unchanged.
	 */
	public void clearState() {
		for (int i = 29; i >= 0; --i) {
			pressState[i] = 0;
			pressTime[i] = 0;
			history[i] = 0;
			pressCount[i] = 0;
			flags[i] = 0;
		}
	}
	
	/**
	 * Stores the touch and sets flags for each rectangle hit; the flags become presses only when
	 * update next runs.
	 */
	public void onTouch (int x, int y) {
		// Sprite 0's bounds are taken before rotation, and the test uses the rotated point.
		int entityX = spriteX[0];
		int entityY = spriteY[0];
		int entityHalfW = spriteHalfW[0];
		int entityHalfH = spriteHalfH[0];
		int left = entityX - entityHalfW;
		int right = entityX + entityHalfW;
		int top = entityY - entityHalfH;
		int bottom = entityY + entityHalfH;
		
		// Any rotation with bit 1 or bit 4 set swaps axes; with screenHeight 320, a touch at (10,
		// 50) becomes (50, 310).
		if ((rotation & 5) != 0) {
			touchX = y;
			touchY = screenHeight - x;
			x = touchX;
			y = touchY;	
		} else {
			touchX = x;
			touchY = y;
		}
		
		// Cleared on every touch, so it holds only this touch's directions and sprite bits.
		directionMask = 0;
		
		if ((gestureFlags & 2) != 0 && isInsideBounds (x, y, left, top, right, bottom)) {
			float[] normal = new float[] { 0, 0 };
			normalize (x - entityX, y - entityY, normal);
			// acos gives 0 to 180 degrees from straight up (0, -1). A point left of centre is
			// mirrored to 180 to 360, so the angle runs clockwise on a y-down screen, with right
			// at 90.
			float angle = angleBetween (0.0f, -1.0f, normal[0], normal[1]);
			if (normal[0] - 0 < 0.0f) {
				angle = 360.0f - angle;
			}
			// Eight 45-degree sectors set bit 1 for up, 8 for right, 2 for down and 4 for left, so
			// 100 degrees gives 8 alone and 30 gives 1 and 8.
			if (angle < 22.5f) {
				directionMask |= 1;
			} else if (angle < 67.5f) {
				directionMask |= 8 | 1;
			} else if (angle < 112.5f) {
				directionMask |= 8;
			} else if (angle < 157.5f) {
				directionMask |= 2 | 8;
			} else if (angle < 202.5f) {
				directionMask |= 2;
			} else if (angle < 247.5f) {
				directionMask |= 2 | 4;
			} else if (angle < 292.5f) {
				directionMask |= 4;
			} else if (angle < 337.5f) {
				directionMask |= 4 | 1;
			} else {
				directionMask |= 1;
			}
	
			// Each direction bit sets bit 1 on its mapped flag: right on keyMap[15], left on [14],
			// up on [12] and down on [13].
			if ((directionMask & 8) != 0) {
				setFlag(keyMap[15] + 0, (byte)1);
			}
			if ((directionMask & 4) != 0) {
				setFlag(keyMap[14] + 0, (byte)1);
			}
			if ((directionMask & 1) != 0) {
				setFlag(keyMap[12] + 0, (byte)1);
			}
			if ((directionMask & 2) != 0) {
				setFlag(keyMap[13] + 0, (byte)1);
			}
		}
	
		// Sprites 1 and up are tested even when the sprite 0 test was skipped. A hit sets the flag
		// at keyMap[20 + sprite] and directionMask bit 4 + (sprite - 1), so sprite 3 gives
		// keyMap[23] and 0x40. An entry setKeyMap never filled is 0, so a hit flags slot 0.
		for (int sprite = 1; sprite < spriteHalfW.length; ++sprite) {
			entityX = spriteX[sprite];
			entityY = spriteY[sprite];
			entityHalfW = spriteHalfW[sprite];
			entityHalfH = spriteHalfH[sprite];
			left = entityX - entityHalfW;
			right = entityX + entityHalfW;
			top = entityY - entityHalfH;
			bottom = entityY + entityHalfH;
			if (isInsideBounds (x, y, left, top, right, bottom)) {
				setFlag(keyMap[20 + sprite] + 0, (byte)1);
				directionMask |= 1 << (4 + (sprite - 1));
			}
		}
	}

	/**
	 * True if any of the 30 slots is on count 1 or on a multiple of interval above interval, as
	 * isRepeating checks.
	 */
	public boolean hasRecentPress(int interval) {		
		for (int i = 29; i >= 0; --i) {
			if (isRepeating (i, interval)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Marks the flags at keyMap[0] to keyMap[18] with bit 2 so the next clearFlags zeroes them,
	 * and clears directionMask at once.
	 */
	public void clearKeys(int n1, int n2) {
		setFlag(keyMap[0] + 0, (byte)2);
		setFlag(keyMap[1] + 0, (byte)2);
		setFlag(keyMap[2] + 0, (byte)2);
		setFlag(keyMap[3] + 0, (byte)2);
		setFlag(keyMap[4] + 0, (byte)2);
		setFlag(keyMap[5] + 0, (byte)2);
		setFlag(keyMap[6] + 0, (byte)2);
		setFlag(keyMap[7] + 0, (byte)2);
		setFlag(keyMap[8] + 0, (byte)2);
		setFlag(keyMap[9] + 0, (byte)2);

		setFlag(keyMap[10] + 0, (byte)2);
		setFlag(keyMap[11] + 0, (byte)2);
		setFlag(keyMap[12] + 0, (byte)2);
		setFlag(keyMap[13] + 0, (byte)2);
		setFlag(keyMap[14] + 0, (byte)2);
		setFlag(keyMap[15] + 0, (byte)2);
		setFlag(keyMap[16] + 0, (byte)2);
		setFlag(keyMap[17] + 0, (byte)2);
		setFlag(keyMap[18] + 0, (byte)2);
	
		directionMask = 0;
	}
}
