package com.melrovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Draws text, shapes and images onto an off-screen bitmap and presents it on a SurfaceHolder.
 */
public class ScreenRenderer {

	// ===== Display Metrics =====
	public static int canvasWidth;
	public static int canvasHeight;
	public static int logicalWidth;
	public static int logicalHeight;
	public static int realWidth;
	public static int realHeight;
	public static int offsetX;
	public static int offsetY;
	public static int initialWidth;
	public static int initialHeight;
	public static int marginX;
	public static int marginY;

	// ===== Graphics State =====
	public static boolean batchMode = false;
	public static boolean scaleEnabled = true;

	static final String[] menuLabels = {
			"\u9078\u55ae",
			"\u78ba\u5b9a",
			"\u53d6\u6d88" };

	public static BitmapWrapper[] fixedImages = new BitmapWrapper[2];
	public static BitmapWrapper[] tileImages = new BitmapWrapper[10];
	public static int[] spriteX = new int[10];
	public static int[] spriteY = new int[10];
	public static int[] spriteWidth = new int[10];
	public static int[] spriteHeight = new int[10];

	// ===== Bitmap Buffers =====
	public static Bitmap screenBuffer;
	public static Bitmap backBuffer;

	/**
	 * True between a successful lockCanvas and the following present; init also clears it.
	 */
	public static boolean canvasLocked = false;
	public static Canvas screenCanvas = null;

	/* ===== Scroll and clipping state ===== */
	public int scrollX;
	public int scrollY;
	public int clipRight;
	public int clipTop;
	public int clipLeft;
	public int clipBottom;
	public int viewWidth;
	public int clipBottomGap;

	private SurfaceHolder surfaceHolder;
	private Canvas lockedCanvas;

	public static Canvas bufferCanvas = null;
	public static Canvas spareCanvas = null;
	public static Canvas backCanvas = null;

	public static int outlineStyle;
	public static int outlineColor;

	public static boolean centerMode = false;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public static int defaultWidth = 100;
	public static int defaultHeight = 103;
	public static int charWidth = 20;
	public static int lineHeight = 20;
	public static int textOffsetX = 0;
	/**
	 * Static fields initialize in declaration order, so this starts at 20 from lineHeight. init
	 * and setFontSize overwrite it.
	 */
	public static int textOffsetY = ScreenRenderer.lineHeight;
	public static int defaultPadding = 6;
	public static int alphaMask = (255 << 24);
	public static Paint textPaint;
	public static Paint drawPaint;

	String logTag = "SpExSangoSP";

	// ===== Buffer Management =====

	/**
	 * Locks the surface canvas for the current frame.
	 * <p>
	 * Does nothing unless the back buffer canvas exists.
	 * 
	 * @return the locked canvas, or null if it could not be locked
	 */
	public Canvas lockCanvas(SurfaceHolder holder) {
		Canvas c = null;
		// Works only after init created the buffers. A failed or throwing lockCanvas returns null
		// and leaves canvasLocked unchanged. A successful lock must be followed by present to post
		// the frame.
		if (bufferCanvas != null) {
			surfaceHolder = holder;
			try {
				lockedCanvas = surfaceHolder.lockCanvas(null);
			} catch (Exception e) {
			}
			if (lockedCanvas != null) {
				int sw = lockedCanvas.getWidth();
				int sh = lockedCanvas.getHeight();
				canvasLocked = true;
				screenCanvas = lockedCanvas;
				c = lockedCanvas;
				screenCanvas.clipRect(0, 0, sw, sh);
			}

		}

		return c;
	}

	// ===== Character Drawing =====

	public int measureChar(char c) {
		// Widths are truncated to int, so a sum of single-character widths can differ from the
		// width measured for the whole string.
		return (int) textPaint.measureText("" + c);
	}

	public int argbColor(int red, int green, int blue) {
		// Components are not masked, so each must be 0–255 or it spills into the next channel.
		// Example: (255, 128, 0) with the opaque mask gives 0xFFFF8000.
		return alphaMask | red << 16 | green << 8 | blue;
	}

	public int measureText(String text) {
		return (int) textPaint.measureText(text);
	}

	public int fitTextLength(String text, int startIndex, int length, int maxWidth) {
		int result = -1;
		// Returns -1 when the segment is empty or its whole width is below maxWidth; a segment
		// exactly maxWidth wide counts as too long. Otherwise the result is the number of
		// characters before the one whose running width reaches maxWidth. Example: glyphs 20 wide
		// and maxWidth 50 give 2, because the third brings the total to 60.
		if (length > 0 && measureText(text.substring(startIndex, startIndex + length)) >= maxWidth) {
			int point;
			int width = 0;

			for (point = startIndex; point < startIndex + length; point++) {
				char c = text.charAt(point);

				// Stop at a line break marker
				if (c == '%' && point + 1 < text.length() && text.charAt(point + 1) == 'Q') {
					// When a marker lies inside the segment, its two characters are included in
					// the returned count.
					point += 2;
					break;
				}

				// Accumulate the character widths
				width += measureChar(c);
				if (width >= maxWidth) {
					break;
				}
			}
			result = point - startIndex;
		}
		return result;
	}

	public int countSegments(String s, int maxWidth) {
		int count = 0;

		if (s != null) {
			int point = 0;
			int pos;

			do {
				// Look for a line break
				pos = s.indexOf("%Q", point);

				int length = (pos != -1 ? pos : s.length()) - point;

				// Attempts to extract the text before the line break
				int fit = fitTextLength(s, point, length, maxWidth);

				// If the data is too long and at least one character fits. When none fits, the
				// segment stays one line.
				if (fit > 0) {
					// Setting pos to point + fit - 2 makes the step below resume at the first
					// character that did not fit. Since pos is no longer -1, the loop runs again
					// for the rest of the segment. Example: fit 7 from point 0 gives pos 5, and
					// the next line starts at 7.
					pos = point + fit - 2;
				} else {
					fit = length;
				}

				// fit is never negative at this point, so every pass counts exactly one line. An
				// empty string therefore counts as 1 and null as 0.
				if (fit >= 0) {
					point = pos + 2;
					count++;
				}
			} while (pos != -1);
		}
		return count;
	}

	void resetTextState() {
	}

	/**
	 * Draws a single character on the back buffer at absolute coordinates with the current text paint.
	 * 
	 * @param ch    Character to draw
	 * @param x     X coordinate
	 * @param y     Y coordinate (baseline)
	 * @param color Not used
	 */
	public void drawChar(char ch, int x, int y, int color) {
		// The color argument is ignored: the text paint's current color is used, and y is the
		// baseline.
		bufferCanvas.drawText("" + ch, x, y, textPaint);
	}

	/**
	 * Draws a character with a specified border outline style.
	 * <p>
	 * Style 3 draws a shadow below and to the right, style 6 a six-way outline, style 8 a bold outlined character; any other value draws the
	 * character without border.
	 * 
	 * @param ch            Character to draw
	 * @param x             Logical character X coordinate
	 * @param y             Logical character Y coordinate
	 * @param textColorCode Text color (RGB)
	 * @param borderColor   Border color (RGB)
	 * @param borderStyle   Border style (3, 6 or 8; other values for no border)
	 */
	public void drawCharOutline(char ch, int x, int y, int textColorCode, int borderColor, int borderStyle) {
		final int logicalX = offsetX + x;
		final int logicalY = offsetY + y;
		final int physicalX = logicalX + textOffsetX;
		final int physicalY = logicalY + textOffsetY;

		// outline style
		if (borderStyle == 3) {
			// Right-bottom outline
			textPaint.setColor((borderColor & 0xFFFFFF) | alphaMask);
			// The border passes are drawn before the text color is set, so the character itself
			// ends up on top.
			drawChar(ch, physicalX, physicalY + 1, 0);
			drawChar(ch, physicalX + 1, physicalY + 1, 0);
			textPaint.setColor((textColorCode & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX, physicalY, 0);
		} else if (borderStyle == 6) {
			// Six-direction outline
			textPaint.setColor((borderColor & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX, physicalY - 1, 0);
			drawChar(ch, physicalX - 1, physicalY, 0);
			drawChar(ch, physicalX - 1, physicalY + 1, 0);
			drawChar(ch, physicalX, physicalY + 1, 0);
			drawChar(ch, physicalX + 1, physicalY + 1, 0);
			textPaint.setColor((textColorCode & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX, physicalY, 0);
		} else if (borderStyle == 8) {
			// Eight-direction full outline (text drawn twice for bold effect)
			textPaint.setColor((borderColor & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX + 1, physicalY, 0);
			drawChar(ch, physicalX - 1, physicalY, 0);
			drawChar(ch, physicalX - 1, physicalY - 1, 0);
			drawChar(ch, physicalX, physicalY - 1, 0);
			// Style 8 draws the text twice, at x and x + 1, so the border reaches x + 2 to
			// surround the widened glyph.
			drawChar(ch, physicalX + 2, physicalY, 0);
			drawChar(ch, physicalX, physicalY + 1, 0);
			drawChar(ch, physicalX + 1, physicalY + 1, 0);
			textPaint.setColor((textColorCode & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX, physicalY, 0);
			drawChar(ch, physicalX + 1, physicalY, 0);
		} else {
			// No border
			textPaint.setColor((textColorCode & 0xFFFFFF) | alphaMask);
			drawChar(ch, physicalX, physicalY, 0);
		}
	}

	// ===== Display Configuration =====

	/**
	 * Computes the vertical margin for the given scaled width and updates the scaling factors.
	 * <p>
	 * Uses float division to avoid integer truncation errors.
	 * 
	 * @param scaledWidth Target width for scaling calculation
	 */
	public void scaleToWidth(int scaledWidth) {
		// Example: initialHeight 480, logicalHeight 240 and scaledWidth 30 give ratio 2, marginY
		// 60 and realHeight 420. logicalHeight must be set by setViewport first; at 0 the ratio is
		// not finite.
		final float aspectRatio = (float) ScreenRenderer.initialHeight / (float) ScreenRenderer.logicalHeight;
		marginY = (int) (scaledWidth * aspectRatio);
		realHeight = ScreenRenderer.initialHeight - (int) (scaledWidth * aspectRatio);

		// The scale factors are recomputed here because realHeight has just changed.
		if (scaleEnabled) {
			scaleX = (float) ScreenRenderer.logicalWidth / (float) realWidth;
			scaleY = (float) ScreenRenderer.logicalHeight / (float) realHeight;
		}
	}

	/**
	 * Set outline effect parameters for subsequent wrapped text rendering.
	 * 
	 * @param style Outline style: 3 (shadow), 6 (outline), or other (no outline)
	 * @param color Color value for outline effect in RGB format
	 */
	public void setOutlineStyle(int style, int color) {
		outlineStyle = style;
		outlineColor = color;
	}

	/**
	 * Creates the paints and rectangles, stores the screen size and, if requested, creates the off-screen bitmaps and their canvases.
	 * <p>
	 * Without scaling, the buffer size is the screen size.
	 */
	public void init(int screenWidth, int screenHeight, int bufferWidth, int bufferHeight, boolean createBuffers) {
		textPaint = null;
		textPaint = new Paint();
		textPaint.setTextSize(charWidth);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
		textOffsetX = 0;
		textOffsetY = 0;
		sourceRect = null;
		destRect = null;
		roundRect = null;
		sourceRect = new Rect();
		destRect = new Rect();
		roundRect = new RectF();
		drawPaint = null;
		drawPaint = new Paint();
		drawPaint.setARGB(255, 255, 255, 255);
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);
		// Resets to fully opaque. setAlpha later lowers it for every color built from it.
		alphaMask = 0xFF000000;
		textPaint.getTextBounds("A", 0, "A".length(), sourceRect);
		textPaint.getTextBounds("\u6e2c", 0, "\u6e2c".length(), sourceRect);
		offsetX = 0;
		offsetY = 0;
		marginX = 0;
		marginY = 0;
		canvasLocked = false;
		realWidth = screenWidth;
		initialWidth = screenWidth;
		realHeight = screenHeight;
		initialHeight = screenHeight;
		Log.d(logTag, "real wh:" + realWidth + "," + realHeight);
		if (scaleEnabled) {
			if (centerMode) {
				// Center an 800x480 area on larger screens
				if (realWidth >= 800) {
					// Example: a 1280×720 screen gives marginX 240 and marginY 120. Smaller
					// screens keep margin 0 on that axis.
					marginX = (realWidth - 800) / 2;
				}
				if (realHeight >= 480) {
					marginY = (realHeight - 480) / 2;
				}
			}
		} else {
			// Without scaling, the buffers are sized to the screen and the requested buffer size
			// is ignored.
			bufferHeight = screenHeight;
			bufferWidth = screenWidth;
		}
		canvasWidth = bufferWidth;
		canvasHeight = bufferHeight;
		this.scrollX = 0;
		scrollY = 0;
		clipRight = 0;
		clipTop = 0;
		clipLeft = 0;
		clipBottom = 0;
		viewWidth = 0;
		clipBottomGap = 0;
		if (createBuffers) {
			// Bitmaps and canvases are only created when missing. A later init keeps the first
			// ones even when canvasWidth and canvasHeight change. RGB_565 has no alpha channel, so
			// the buffers are always opaque.
			if (screenBuffer == null) {
				screenBuffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.RGB_565);
			}
			if (backBuffer == null) {
				backBuffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.RGB_565);
			}
			if (bufferCanvas == null) {
				bufferCanvas = new Canvas(screenBuffer);
			}
			if (backCanvas == null) {
				backCanvas = new Canvas(backBuffer);
			}
		}
	}

	/**
	 * Sets the text size and derives the character width, line height and baseline offset from a sample glyph.
	 * 
	 * @param size  Text size
	 * @param latin true to measure a latin sample glyph, false for a CJK one
	 */
	public void setFontSize(int size, boolean latin) {
		textPaint.setTextSize(size);
		textOffsetX = 0;
		textOffsetY = 0;
		if (latin) {
			textPaint.getTextBounds("A", 0, "A".length(), sourceRect);
			System.out.println("word eng:" + sourceRect.top + ",l:" + sourceRect.left + ",w:" + sourceRect.width() + ",h:" + sourceRect.height());
		} else {
			textPaint.getTextBounds("\u6e2c", 0, "\u6e2c".length(), sourceRect);
			System.out.println("word chn:" + sourceRect.top + ",l:" + sourceRect.left + ",w:" + sourceRect.width() + ",h:" + sourceRect.height());
		}
		charWidth = sourceRect.width();
		lineHeight = sourceRect.height();
		// The baseline sits one pixel below the sample glyph's height, so a y passed to the draw
		// calls lies about one glyph height above the baseline. Example: an 18-pixel-high glyph
		// gives textOffsetY 19 and lineHeight 22.
		textOffsetY = lineHeight + 1;
		lineHeight += 4;
	}

	// ===== Viewport Management =====

	/**
	 * Set viewport coordinate origin and clipping region.
	 * <p>
	 * Establishes the logical coordinate system origin, logical resolution, and scaling factors for aspect-ratio preservation. All subsequent drawing
	 * operations use coordinates relative to this viewport origin.
	 */
	public void setViewport(int offsetX, int offsetY, int logicalWidth, int logicalHeight) {
		ScreenRenderer.offsetX = offsetX;
		ScreenRenderer.offsetY = offsetY;
		ScreenRenderer.logicalWidth = logicalWidth;
		ScreenRenderer.logicalHeight = logicalHeight;

		if (scaleEnabled) { // if scale enabled
			// Calculate scaling factors with floating-point precision
			// to avoid integer division truncation
			scaleX = (float) ScreenRenderer.logicalWidth / (float) realWidth;
			scaleY = (float) ScreenRenderer.logicalHeight / (float) realHeight;
		}
		scrollX = scrollY = 0;
		// canvasWidth and canvasHeight come from init. Example: canvasHeight 480, logicalHeight
		// 400 and offsetY 40 leave clipBottomGap 40.
		clipRight = ScreenRenderer.canvasWidth;
		clipTop = offsetY;
		clipLeft = 0;
		clipBottom = logicalHeight + offsetY;
		viewWidth = ScreenRenderer.canvasWidth;
		clipBottomGap = ScreenRenderer.canvasHeight - (logicalHeight + offsetY);
	}

	// ===== Shape Drawing =====

	/**
	 * Draws a filled rectangle with specified color on the back buffer.
	 * <p>
	 * Normalizes the rectangle coordinates to ensure (x1, y1) is top-left and (x2, y2) is bottom-right, then converts to physical coordinates and width/
	 * height to call fillRect(). No bounds checking is performed.
	 * 
	 * @param x1    First X coordinate (any corner)
	 * @param y1    First Y coordinate (any corner)
	 * @param x2    Second X coordinate (opposite corner)
	 * @param y2    Second Y coordinate (opposite corner)
	 * @param color 24-bit RGB color code
	 */
	public void fillRectColor(int x1, int y1, int x2, int y2, int color) {
		// Example: corners (50,10) and (20,30) fill from x 20 with width 30 and height 20.
		int xLeft = x1 + offsetX;
		int xRight = x2 + offsetX;
		int yTop = offsetY + y1;
		int yBottom = offsetY + y2;

		// Ensure left is minimum, right is maximum
		if (xRight < xLeft) {
			int swap = xRight;
			xRight = xLeft;
			xLeft = swap;
		}

		// Ensure top is minimum, bottom is maximum
		if (yBottom < yTop) {
			int swap = yBottom;
			yBottom = yTop;
			yTop = swap;
		}

		drawPaint.setColor((color & 0xFFFFFF) | alphaMask);
		fillRect(xLeft, yTop, xRight - xLeft, yBottom - yTop);
	}

	/**
	 * Draw filled rounded rectangle at absolute coordinates using the current draw paint.
	 * 
	 * @param x            X coordinate
	 * @param y            Y coordinate
	 * @param w            Width
	 * @param h            Height
	 * @param radiusX         Corner radius X
	 * @param roundRadiusY Corner radius Y
	 */
	public void fillRoundRect(int x, int y, int w, int h, int radiusX, int roundRadiusY) {
		drawPaint.setStyle(Paint.Style.FILL);
		roundRect.set(x, y, x + w, y + h);
		bufferCanvas.drawRoundRect(roundRect, radiusX, roundRadiusY, drawPaint);
	}

	/**
	 * Draw filled rounded rectangle with viewport transformation.
	 * <p>
	 * Converts logical coordinates to physical, limits the size to the logical resolution and the origin to non-negative values, and renders using
	 * Canvas.drawRoundRect().
	 * 
	 * @param x         Logical X coordinate (viewport-relative)
	 * @param y         Logical Y coordinate (viewport-relative)
	 * @param width     Rectangle width in logical pixels
	 * @param height    Rectangle height in logical pixels
	 * @param radiusX   Corner radius X (for rounded corners)
	 * @param radiusY   Corner radius Y (for rounded corners)
	 * @param colorCode 24-bit RGB color code
	 */
	public void fillRoundRectClipped(int x, int y, int width, int height, int radiusX, int radiusY, int colorCode) {
		int physicalX = x + offsetX;
		int physicalY = offsetY + y;

		if (width > ScreenRenderer.logicalWidth) {
			width = ScreenRenderer.logicalWidth;
		}
		if (height > ScreenRenderer.logicalHeight) {
			height = ScreenRenderer.logicalHeight;
		}
		// The origin is clamped to 0 without reducing the size, so a rectangle starting left of or
		// above the canvas is shifted rather than cut. The size is capped at the logical
		// resolution.
		if (physicalX < 0) {
			physicalX = 0;
		}

		if (physicalY < 0) {
			physicalY = 0;
		}

		if (width > 0 && height > 0) {
			drawPaint.setColor((colorCode & 0xFFFFFF) | alphaMask);
			fillRoundRect(physicalX, physicalY, width, height, radiusX, radiusY);
		}
	}

	// ===== Image Drawing =====

	/**
	 * Draws a whole image at a logical position.
	 */
	public void drawImage(BitmapWrapper image, int x, int y) {
		if (image != null) {
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
		}
	}

	/**
	 * Draws a whole image at a logical position, scaled around its center.
	 */
	public void drawImageScaled(BitmapWrapper image, int x, int y, float sx, float sy) {
		if (image != null) {
			int physicalX = offsetX + x;
			int physicalY = offsetY + y;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			bufferCanvas.save();
			// Scaling pivots on the image center, so the image grows or shrinks in place. restore
			// undoes the scale for later draws.
			bufferCanvas.scale(sx, sy, imageWidth / 2 + physicalX, imageHeight / 2 + physicalY);
			bufferCanvas.drawBitmap(image.bitmap, physicalX, physicalY, drawPaint);
			bufferCanvas.restore();
		}
	}

	/**
	 * Draws one frame of a horizontal strip of equally wide frames.
	 */
	public void drawFrame(BitmapWrapper image, int frame, int frameWidth, int frameHeight, int x, int y) {
		if (image != null) {
			drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
		}
	}

	/**
	 * Draws a region of an image at a logical position without transformation.
	 */
	public void drawRegion(BitmapWrapper image, int srcX, int srcY, int width, int height, int x, int y) {
		if (image != null) {
			drawRegion(image, srcX, srcY, width, height, x, y, 0);
		}
	}

	/**
	 * Draws a region of an image at a logical position, stretched around its center by the given factors.
	 */
	public void drawRegionScaled(BitmapWrapper image, int srcX, int srcY, int width, int height, int x, int y, float sx, float sy) {
		if (image != null) {
			int physicalX = x + offsetX;
			int physicalY = y + offsetY;
			if (physicalX + width > 0 && physicalY + height > 0 && physicalX < canvasWidth && physicalY < canvasHeight) {
				// Unlike drawRegion, the source origin is pulled back before the size is capped. A
				// region wider than the image therefore ends up starting at 0 and is then cut to
				// the image width.
				if (srcX + width >= image.getWidth()) {
					srcX = image.getWidth() - width;
				}
				if (srcY + height >= image.getHeight()) {
					srcY = image.getHeight() - height;
				}
				if (srcX < 0) {
					srcX = 0;
				}
				if (srcY < 0) {
					srcY = 0;
				}
				if (width > image.getWidth()) {
					width = image.getWidth();
				}
				if (height > image.getHeight()) {
					height = image.getHeight();
				}
				// Half the extra size goes on each side, which keeps the stretch centered.
				// Example: width 40 and sx 1.5 give growX 10, so the 40-pixel source fills 60
				// pixels starting at physicalX - 10. Factors below 1 make growX negative and
				// shrink the image. The shift rounds toward negative infinity, e.g. -5 >> 1 is -3.
				int growX = ((int) (width * sx) - width) >> 1;
				int growY = ((int) (height * sy) - height) >> 1;
				sourceRect.set(srcX, srcY, srcX + width, srcY + height);
				destRect.set(physicalX - growX, physicalY - growY, growX + (physicalX + width), physicalY + height + growY);
				bufferCanvas.drawBitmap(image.bitmap, sourceRect, destRect, drawPaint);
			}
		}
	}

	/**
	 * Draws a region of an image at a logical position.
	 * <p>
	 * Transform 0 draws as is, 1 mirrors horizontally, 131072, 262144 and 524288 rotate by 90, 180 and 270 degrees; any other value is a rotation
	 * angle in degrees (negative values count as 0).
	 */
	public void drawRegion(BitmapWrapper image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
		if (image != null) {
			int physicalX = x + offsetX;
			int physicalY = y + offsetY;
			// The visibility test uses the requested width and height, before they are clamped to
			// the image. It requires at least one pixel of overlap with the canvas.
			if (physicalX + width > 0 && physicalY + height > 0 && physicalX < canvasWidth && physicalY < canvasHeight) {
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				if (srcX < 0) {
					srcX = 0;
				}
				if (srcY < 0) {
					srcY = 0;
				}
				// Clamping order: the origin goes to 0, the size shrinks by the part past the
				// image edge, then the origin is pulled back. Example: image 100 wide, srcX 90 and
				// width 20 give width 10 and srcX 90.
				int overflowX = srcX + width - imageWidth;
				if (overflowX > 0) {
					width -= overflowX;
					if (width <= 0) {
						width = 0;
					}
				}
				int overflowY = srcY + height - imageHeight;
				if (overflowY > 0) {
					height -= overflowY;
					if (height <= 0) {
						height = 0;
					}
				}
				if (srcX + width >= imageWidth) {
					srcX = imageWidth - width;
				}
				if (srcY + height >= imageHeight) {
					srcY = imageHeight - height;
				}
				if (srcX < 0) {
					srcX = 0;
				}
				if (srcY < 0) {
					srcY = 0;
				}
				int drawWidth = width <= imageWidth ? width : imageWidth;
				int drawHeight = height <= imageHeight ? height : imageHeight;
				sourceRect.set(srcX, srcY, srcX + drawWidth, srcY + drawHeight);
				if (transform == 1) {
					// Horizontal mirror
					int mirroredX = -logicalWidth + (logicalWidth - drawWidth) - physicalX;
					destRect.set(mirroredX, physicalY, drawWidth + mirroredX, drawHeight + physicalY);
					bufferCanvas.save();
					bufferCanvas.scale(-1.0F, 1.0F);
					bufferCanvas.drawBitmap(image.bitmap, sourceRect, destRect, drawPaint);
					bufferCanvas.restore();
				} else {
					destRect.set(physicalX, physicalY, physicalX + drawWidth, physicalY + drawHeight);
					if (transform == 0) {
						bufferCanvas.drawBitmap(image.bitmap, sourceRect, destRect, drawPaint);
					} else {
						bufferCanvas.save();
						if (transform == 131072) {
							// Rotations pivot on the center of the destination rectangle, so the
							// image turns in place. save/restore keeps the rotation from affecting
							// later draws.
							bufferCanvas.rotate(90.0F, drawWidth / 2 + physicalX, drawHeight / 2 + physicalY);
						} else if (transform == 262144) {
							bufferCanvas.rotate(180.0F, drawWidth / 2 + physicalX, drawHeight / 2 + physicalY);
						} else if (transform == 524288) {
							bufferCanvas.rotate(270.0F, drawWidth / 2 + physicalX, drawHeight / 2 + physicalY);
						} else {
							// Any other transform value is used directly as degrees, e.g. 45 turns
							// the image by 45 degrees. Negative values draw unrotated.
							int angle = transform < 0 ? 0 : transform;
							bufferCanvas.rotate(angle, drawWidth / 2 + physicalX, drawHeight / 2 + physicalY);
						}
						bufferCanvas.drawBitmap(image.bitmap, sourceRect, destRect, drawPaint);
						bufferCanvas.restore();
					}
				}
			}
		}
	}

	// ===== Text Drawing =====

	/**
	 * Draws a string at a logical position.
	 */
	public void drawString(String text, int x, int y, int color) {
		int logicalX = offsetX + x;
		int logicalY = offsetY + y;
		int physicalX = logicalX + textOffsetX;
		int physicalY = logicalY + textOffsetY;
		textPaint.setColor((color & 0xFFFFFF) | alphaMask);
		bufferCanvas.drawText(text, physicalX, physicalY, textPaint);
	}

	/**
	 * Draws a string at a logical position with a shadow below and to the right.
	 */
	public void drawStringShadow(String text, int x, int y, int color, int shadowColor) {
		int logicalX = offsetX + x;
		int logicalY = offsetY + y;
		int physicalX = logicalX + textOffsetX;
		int physicalY = logicalY + textOffsetY;
		// Shadow first, then the text on top at the unshifted position.
		textPaint.setColor((shadowColor & 0xFFFFFF) | alphaMask);
		bufferCanvas.drawText(text, physicalX, physicalY + 1, textPaint);
		bufferCanvas.drawText(text, physicalX + 1, physicalY + 1, textPaint);
		textPaint.setColor((color & 0xFFFFFF) | alphaMask);
		bufferCanvas.drawText(text, physicalX, physicalY, textPaint);
	}

	/**
	 * Draws part of a string at absolute coordinates with the current text paint.
	 * 
	 * @param start Index of the first character
	 * @param count Number of characters
	 * @param flags Not used
	 */
	public void drawTextRange(String text, int start, int count, int x, int y, int flags) {
		bufferCanvas.drawText(text, start, start + count, x, y, textPaint);
	}

	/**
	 * Draws text split into lines at "%Q" markers and wrapped at the given width, using the outline style set by setOutlineStyle().
	 * 
	 * @param lineSpacing Vertical distance between lines
	 * @param maxWidth    Maximum line width
	 * @param skipLines   Number of leading lines not drawn
	 * @param maxLines    Maximum number of lines drawn
	 */
	public void drawTextWrapped(String text, int lineSpacing, int maxWidth, int skipLines, int maxLines, int x, int y, int color) {
		if (text != null) {
			int point = 0;
			resetTextState();
			int logicalX = offsetX + x;
			int logicalY = offsetY + y;
			int physicalX = textOffsetX + logicalX;
			int physicalY = logicalY + textOffsetY;
			int line = 0;
			int pos;
			do {
				if (skipLines > line) {
					// Skipped line: only advance past it
					pos = text.indexOf("%Q", point);
					int fit = fitTextLength(text, point, (pos != -1 ? pos : text.length()) - point, maxWidth);
					if (fit > 0) {
						// Skipped lines consume text exactly as drawn lines do, so skipLines
						// counts wrapped lines, not only "%Q" segments. When the rest fits and no
						// marker follows, pos stays -1 and the loop ends.
						pos = fit + point - 2;
					}
					point = pos + 2;
				} else if (line - skipLines < maxLines) {
					pos = text.indexOf("%Q", point);
					int length = (pos != -1 ? pos : text.length()) - point;
					int fit = fitTextLength(text, point, length, maxWidth);
					if (fit > 0) {
						// Same resume rule as countSegments: pos + 2 lands on the first character
						// that did not fit.
						pos = point + fit - 2;
					} else {
						fit = length;
					}
					// A line is drawn only when its baseline lies in [0, canvasHeight). Lines
					// outside that range still advance physicalY, so the following lines keep
					// their spacing. Outline styles other than 3 and 6, including 8, draw plain
					// text here.
					if (fit > 0 && physicalY >= 0 && physicalY < canvasHeight) {
						if (outlineStyle == 3) {
							textPaint.setColor((outlineColor & 0xFFFFFF) | alphaMask);
							drawTextRange(text, point, fit, physicalX, physicalY + 1, 0);
							drawTextRange(text, point, fit, physicalX + 1, physicalY + 1, 0);
							textPaint.setColor((color & 0xFFFFFF) | alphaMask);
							drawTextRange(text, point, fit, physicalX, physicalY, 0);
						} else if (outlineStyle == 6) {
							textPaint.setColor((outlineColor & 0xFFFFFF) | alphaMask);
							drawTextRange(text, point, fit, physicalX, physicalY - 1, 0);
							drawTextRange(text, point, fit, physicalX - 1, physicalY, 0);
							drawTextRange(text, point, fit, physicalX - 1, physicalY + 1, 0);
							drawTextRange(text, point, fit, physicalX, physicalY + 1, 0);
							drawTextRange(text, point, fit, physicalX + 1, physicalY + 1, 0);
							textPaint.setColor((color & 0xFFFFFF) | alphaMask);
							drawTextRange(text, point, fit, physicalX, physicalY, 0);
						} else {
							textPaint.setColor((color & 0xFFFFFF) | alphaMask);
							drawTextRange(text, point, fit, physicalX, physicalY, 0);
						}
					}
					point = pos + 2;
					physicalY += lineSpacing;
				} else {
					// After maxLines drawn lines the loop ends, even if text remains.
					pos = -1;
				}
				line++;
			} while (pos != -1);
		}
	}

	/**
	 * Configure sprite source rectangle table and batch mode flag.
	 * <p>
	 * Stores sprite source rectangles and the batch rendering mode flag.
	 * 
	 */
	public void setSpriteTable(int[] spriteXArray, int[] spriteYArray, int[] spriteWidthArray, int[] spriteHeightArray, boolean batchMode) {
		int i = 0;
		// Copies as many entries as spriteWidthArray holds, up to 10. The other three arrays must
		// be at least that long. Entries past the copied count keep their earlier values.
		while (i < spriteWidthArray.length && i < ScreenRenderer.spriteWidth.length) {
			ScreenRenderer.spriteX[i] = spriteXArray[i];
			ScreenRenderer.spriteY[i] = spriteYArray[i];
			ScreenRenderer.spriteWidth[i] = spriteWidthArray[i];
			ScreenRenderer.spriteHeight[i] = spriteHeightArray[i];
			i++;
		}
		ScreenRenderer.batchMode = batchMode;
	}

	public void clearState() {
	}

	/**
	 * Set alpha value for subsequent text and shape drawing.
	 * 
	 * @param alpha Alpha value (clamped to 0-255)
	 */
	public void setAlpha(int alpha) {
		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		// The mask is combined into every color set afterwards, so the alpha applies to text and
		// shapes until changed. Both paints must exist, so init must run first.
		alphaMask = (alpha << 24);
		textPaint.setAlpha(alpha);
		drawPaint.setAlpha(alpha);
	}

	/**
	 * Draws a filled rectangle on the back buffer.
	 */
	public void fillRect(int x, int y, int width, int height) {
		drawPaint.setStyle(Paint.Style.FILL);
		bufferCanvas.drawRect(x, y, x + width, y + height, drawPaint);
	}

	/**
	 * Draws a rectangle outline with specified color on the back buffer.
	 * <p>
	 * Normalizes the corners; a rectangle with zero width or height is given an extent of one pixel.
	 * 
	 * @param x1    First X coordinate
	 * @param y1    First Y coordinate
	 * @param x2    Second X coordinate
	 * @param y2    Second Y coordinate
	 * @param color 24-bit RGB color code
	 */
	public void strokeRectColor(int x1, int y1, int x2, int y2, int color) {
		int xLeft = x1 + offsetX;
		int xRight = x2 + offsetX;
		int yTop = offsetY + y1;
		int yBottom = offsetY + y2;

		// Ensure left is minimum, right is maximum
		if (xRight < xLeft) {
			int temp = xRight;
			xRight = xLeft;
			xLeft = temp;
		}

		// Ensure top is minimum, bottom is maximum
		if (yBottom < yTop) {
			int temp = yBottom;
			yBottom = yTop;
			yTop = temp;
		}

		// Give degenerate rectangles an extent of one pixel
		int drawRight = xRight;
		int drawBottom = yBottom;
		// Example: corners (10,5) and (10,20) stroke a rectangle one pixel wide.
		if (xRight == xLeft) {
			drawRight++;
		}
		if (yBottom == yTop) {
			drawBottom++;
		}

		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setColor((color & 0xFFFFFF) | alphaMask);
		strokeRect(xLeft, yTop, drawRight - xLeft, drawBottom - yTop);
	}

	/**
	 * Draw outlined rounded rectangle at absolute coordinates using the current draw paint.
	 * 
	 * @param x            X coordinate
	 * @param y            Y coordinate
	 * @param w            Width
	 * @param h            Height
	 * @param radiusX         Corner radius X
	 * @param roundRadiusY Corner radius Y
	 */
	public void strokeRoundRect(int x, int y, int w, int h, int radiusX, int roundRadiusY) {
		drawPaint.setStyle(Paint.Style.STROKE);
		roundRect.set(x, y, x + w, y + h);
		bufferCanvas.drawRoundRect(roundRect, radiusX, roundRadiusY, drawPaint);
	}

	/**
	 * Draw outlined rounded rectangle with viewport transformation.
	 * <p>
	 * Converts logical coordinates to physical, limits the size to the logical resolution and the origin to non-negative values, and renders using
	 * Canvas.drawRoundRect().
	 * 
	 * @param x         Logical X coordinate (viewport-relative)
	 * @param y         Logical Y coordinate (viewport-relative)
	 * @param width     Rectangle width in logical pixels
	 * @param height    Rectangle height in logical pixels
	 * @param radiusX   Corner radius X (for rounded corners)
	 * @param radiusY   Corner radius Y (for rounded corners)
	 * @param colorCode 24-bit RGB color code
	 */
	public void strokeRoundRectClipped(int x, int y, int width, int height, int radiusX, int radiusY, int colorCode) {
		int physicalX = x + offsetX;
		int physicalY = offsetY + y;

		if (width > ScreenRenderer.logicalWidth) {
			width = ScreenRenderer.logicalWidth;
		}
		if (height > ScreenRenderer.logicalHeight) {
			height = ScreenRenderer.logicalHeight;
		}
		if (physicalX < 0) {
			physicalX = 0;
		}

		if (physicalY < 0) {
			physicalY = 0;
		}

		if (width > 0 && height > 0) {
			drawPaint.setColor((colorCode & 0xFFFFFF) | alphaMask);
			strokeRoundRect(physicalX, physicalY, width, height, radiusX, radiusY);
		}
	}

	/**
	 * Draws one frame of a horizontal strip of equally wide frames with a transform (see drawRegion).
	 */
	public void drawFrameTransformed(BitmapWrapper image, int frame, int frameWidth, int frameHeight, int x, int y, int transform) {
		if (image != null) {
			drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, x, y, transform);
		}
	}

	/**
	 * Draws a string at a logical position with a six-way outline.
	 */
	public void drawStringOutline(String text, int x, int y, int color, int borderColor) {
		int logicalX = offsetX + x;
		int logicalY = offsetY + y;
		int physicalX = logicalX + textOffsetX;
		int physicalY = logicalY + textOffsetY;
		textPaint.setColor((borderColor & 0xFFFFFF) | alphaMask);
		bufferCanvas.drawText(text, physicalX, physicalY - 1, textPaint);
		bufferCanvas.drawText(text, physicalX - 1, physicalY, textPaint);
		bufferCanvas.drawText(text, physicalX - 1, physicalY + 1, textPaint);
		bufferCanvas.drawText(text, physicalX, physicalY + 1, textPaint);
		bufferCanvas.drawText(text, physicalX + 1, physicalY + 1, textPaint);
		textPaint.setColor((color & 0xFFFFFF) | alphaMask);
		bufferCanvas.drawText(text, physicalX, physicalY, textPaint);
	}

	/**
	 * Presents the back buffer on the surface.
	 */
	public void redraw() {
		this.present();
	}

	/**
	 * Draws a rectangle outline on the back buffer.
	 * 
	 * @param x      Absolute X coordinate
	 * @param y      Absolute Y coordinate
	 * @param width  Rectangle width
	 * @param height Rectangle height
	 */
	public void strokeRect(int x, int y, int width, int height) {
		drawPaint.setStyle(Paint.Style.STROKE);
		bufferCanvas.drawRect(x, y, x + width, y + height, drawPaint);
	}

	/**
	 * Draw filled rectangle with viewport transformation.
	 * <p>
	 * Converts logical coordinates to physical and renders using Canvas.drawRect() if width and height are positive.
	 * 
	 * @param x      Logical X coordinate (viewport-relative)
	 * @param y      Logical Y coordinate (viewport-relative)
	 * @param width  Rectangle width in logical pixels
	 * @param height Rectangle height in logical pixels
	 * @param color  24-bit RGB color code
	 */
	public void fillRectClipped(int x, int y, int width, int height, int color) {
		int physicalX = x + offsetX;
		int physicalY = offsetY + y;

		// Rectangles with zero or negative width or height draw nothing. The position is not
		// clamped.
		if (width > 0 && height > 0) {
			drawPaint.setStyle(Paint.Style.FILL);
			drawPaint.setColor((color & 0xFFFFFF) | alphaMask);
			fillRect(physicalX, physicalY, width, height);
		}
	}

	public void present() {
		if (bufferCanvas != null && lockedCanvas != null) {
			sourceRect.set(0, 0, logicalWidth, logicalHeight);

			// The buffer's top-left logicalWidth × logicalHeight area is stretched to realWidth ×
			// realHeight at the margins. Example: in centerMode on a 1280×720 screen, init set the
			// margins to 240 and 120, so the target is (240,120)–(1040,600).
			if (scaleEnabled) { // if scale enabled
				int toWidth = realWidth;
				int toHeight = realHeight;
				int destX = marginX;
				int destY = marginY;
				if (centerMode) {
					// Limit the target area to 800x480
					if (realWidth >= 800) {
						toWidth = 800;
					}
					if (realHeight < 480) {
						toHeight = realHeight;
					}
					else {
						toHeight = 480;
					}
				}
				destRect.set(destX, destY, toWidth + destX, toHeight + destY);
			} else {
				// Without scaling, the area is copied pixel for pixel to the surface's top-left
				// corner.
				destRect.set(0, 0, logicalWidth, logicalHeight);
			}
			// Draw the back buffer to the surface canvas
			if (screenBuffer != null) {
				// The whole surface is cleared to black first, so the area outside destRect shows
				// black instead of the previous frame.
				screenCanvas.drawRGB(0, 0, 0);
				screenCanvas.drawBitmap(screenBuffer, sourceRect, destRect, null);
			}

			// Present the buffer to the screen
			surfaceHolder.unlockCanvasAndPost(lockedCanvas);
			// The canvas taken by lockCanvas was posted just above and is dropped, so present does
			// nothing until another lock succeeds.
			lockedCanvas = null;
			canvasLocked = false;
		}
	}

	/**
	 * Copies the back buffer into the auxiliary bitmap.
	 */
	public void copyToBack() {
		// Both bitmaps are created with one size, so the copy at 0,0 covers the whole buffer.
		if (backCanvas != null && screenBuffer != null) {
			backCanvas.drawBitmap(screenBuffer, 0, 0, null);
		}
	}

	/**
	 * Copies the auxiliary bitmap into the back buffer.
	 */
	public void copyBackToScreen() {
		if (bufferCanvas != null && backBuffer != null) {
			bufferCanvas.drawBitmap(backBuffer, 0, 0, null);
		}
	}

	public boolean isCanvasLocked() {
		return canvasLocked;
	}

	public void release() {
	}

	/**
	 * These rectangles are shared by every draw call and by setFontSize, and each call overwrites
	 * them. init must run before any draw that uses them.
	 */
	private Rect sourceRect = null;
	private Rect destRect = null;
	private RectF roundRect = null;
	private int[] colorSlots = new int[3];
	private int[] palette = {0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF};

}
