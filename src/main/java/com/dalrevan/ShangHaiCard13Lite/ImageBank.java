/*
 * Loads, caches and recolours numbered images and multi-part sprites, then draws them through the
 * shared renderer. Images come from packed archive files read through the loader, with a separate
 * pak archive tried first for ids from pakStartIndex up, and from a loose PNG when the archive has
 * no entry. Plain images go to imageCache, and recoloured ones go to per-id variant slots matched
 * by the tint or a caller key. Recolouring rewrites a PNG's palette chunk in place, driven by the
 * static recolorMode, tint fields and transTable, and every field is static, so all instances
 * share this state. init must run first because it sets the loader, renderer and region detector
 * and builds greyTable.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.GestureEngine;
import com.melrovo.RegionDetector;
import com.melrovo.ScreenRenderer;

public class ImageBank
{
    static GestureEngine loader;
    static ScreenRenderer g2d;
    static RegionDetector region;
    public static long idleTime;
    public static long t1;
    /**
     * Tint channels: mode 0x1 adds them as signed offsets to a grey value, and mode 0x4 uses them
     * as percentages; cache lookups compare against them, so they must be set before loading.
     */
    static int tintRed;
    static int tintGreen;
    static int tintBlue;
    /**
     * Rows are read as index, red, green, blue for mode 0x2 and as from-colour, to-colour for mode
     * 0x8.
     */
    static int[][] transTable;
    /**
     * Three 256-entry tables giving each channel value's weighted share of a grey level, built by
     * init.
     */
    static int[][] greyTable;
    /**
     * Bit set read by recolorPng: 0x1 grey plus tint, 0x4 tint percentage, 0x2 palette index
     * table, 0x8 colour swap table; loadImage also uses 0x10 to cache an unmodified copy under a
     * key.
     */
    static int recolorMode;
    static int imageRegionCount;
    /**
     * Ids from this value up are looked up in the pak archives first, 128 ids per archive file.
     */
    public static int pakStartIndex = 384;
    static BitmapWrapper[] imageCache = new BitmapWrapper[2048];
    static ImageVariants[] imagePaletteCache = new ImageVariants[2048];
    /**
     * Loaded main archive files, indexed by (id >> 7) + 1 and read only once until init clears
     * them.
     */
    static byte[][] imageArchive = new byte[6][];
    static byte[][] imageSub1Archive = new byte[8][];
    static SpriteData[] spriteCache = new SpriteData[128];
    /**
     * Three rows of recoloured sprite copies, each indexed by sprite id.
     */
    static SpriteData[][] spriteCopies;
    /**
     * How many rows of spriteCopies hold a copy for each id, from 0 to 3.
     */
    static byte[] paletteCount;
    static StringBuffer pathBuffer;
    /**
     * Stays null until the first recolour builds it.
     */
    static long[] crcTable;
    
    static {
        spriteCopies = new SpriteData[3][128];
        paletteCount = new byte[128];
        pathBuffer = new StringBuffer(16);
        crcTable = null;
    }
    
    /**
     * Recolours the PNG in array[n, n2) by rewriting its palette entries in place, then wraps the
     * same array. Returns null for null or one-byte input, when no palette tag is found, or when
     * any exception occurs.
     */
    public static BitmapWrapper recolorPng(final byte[] array, final int n, final int n2) {
        BitmapWrapper bitmapWrapper;
        if (array != null && array.length > 1) {
            // crc32 reads crcTable, so the table is built lazily on the first call here.
            if (crcTable == null) {
                initCrc32Table();
            }
            bitmapWrapper = null;
            try {
                final String[] plte = {"50", "4c", "54", "45"};
                // locate the PLTE chunk tag
                int pos = n;
                while (true) {
                    if (pos >= n2) {
                        pos = 0;
                        break;
                    }
                    if (Integer.toHexString(array[pos]).equals(plte[0]) && Integer.toHexString(array[pos + 1]).equals(plte[1])
                            && Integer.toHexString(array[pos + 2]).equals(plte[2])
                            && Integer.toHexString(array[pos + 3]).equals(plte[3])) {
                        break;
                    }
                    ++pos;
                }
                // A scan that reaches n2 without a match leaves pos at 0, which is the not-found
                // result.
                if (pos == 0) {
                    return null;
                }
                // The four bytes before the tag hold the chunk length, big-endian.
                final int chunkStart = pos - 4;
                // The length is in bytes with three per entry, so a length of 48 gives 16 colours.
                final int colorCount = ((array[chunkStart] << 24 & 0xFF000000) | (array[chunkStart + 1] << 16 & 0xFF0000) | (array[chunkStart + 2] << 8 & 0xFF00) | (array[chunkStart + 3] & 0xFF)) / 3;
                final int[] colors = new int[colorCount];
                // The entries start after the 4-byte length and the 4-byte type.
                int offset = chunkStart + 8;
                if (colors == null) {
                    return null;
                }
                for (int j = 0; j < colorCount; ++j) {
                    colors[j] = (array[offset + 0] & 0xFF) << 16 | (array[offset + 1] & 0xFF) << 8 | array[offset + 2] & 0xFF;
                    offset += 3;
                    if ((recolorMode & 0x1) != 0x0) {
                        // convert to grey, then add the tint per channel
                        final int color = colors[j];
                        // Grey is 11% of blue plus 59% of green plus 30% of red, each rounded
                        // down; pure red 0xFF0000 gives 0 + 0 + 76 = 76.
                        final int partial = greyTable[0][color & 0xFF] + greyTable[1][(0xFF00 & color) >> 8];
                        final int grey = greyTable[2][(color & 0xFF0000) >> 16] + partial;
                        final int greyRgb = grey | (grey << 16 | grey << 8);
                        final int greenPart = (0xFF00 & greyRgb) >> 8;
                        final int bluePart = greyRgb & 0xFF;
                        // With tint (20, -10, 0) that grey of 76 becomes red 96, green 66 and blue
                        // 76, each clamped to 0..255.
                        int red = tintRed + ((0xFF0000 & greyRgb) >> 16);
                        if (red >= 255) {
                            red = 255;
                        }
                        final int clampedRed = red <= 0 ? 0 : red;
                        int green = tintGreen + greenPart;
                        if (green >= 255) {
                            green = 255;
                        }
                        final int clampedGreen = green <= 0 ? 0 : green;
                        int blue = tintBlue + bluePart;
                        if (blue >= 255) {
                            blue = 255;
                        }
                        if (blue <= 0) {
                            blue = 0;
                        }
                        colors[j] = blue | (clampedGreen << 8 | clampedRed << 16);
                    }
                }
                // This chain is exclusive, so 0x4 wins over 0x2 and 0x8, while 0x1 above can
                // combine with any of them.
                if ((recolorMode & 0x4) != 0x0) {
                    // scale each channel by the tint percentage
                    for (int k = 0; k < colorCount; ++k) {
                        final int color = colors[k];
                        // With tint 50 a red of 200 becomes 100; with tint 120 a red of 255 gives
                        // 306, which is capped at 250.
                        int red = ((color & 0xFF0000) >> 16) * tintRed / 100;
                        int green = tintGreen * ((0xFF00 & color) >> 8) / 100;
                        int blue = tintBlue * (color & 0xFF) / 100;
                        if (red > 250) {
                            red = 250;
                        }
                        if (green > 250) {
                            green = 250;
                        }
                        if (blue > 250) {
                            blue = 250;
                        }
                        colors[k] = blue | (green << 8 | red << 16);
                    }
                }
                else if ((recolorMode & 0x2) != 0x0) {
                    // A first row whose first value is negative disables the table; each row sets
                    // the palette entry at its index to the colour argbColor builds from the other
                    // three values.
                    if (transTable != null && transTable[0][0] >= 0) {
                        final int length = transTable.length;
                        for (int m = 0; m < length; ++m) {
                            colors[transTable[m][0]] = g2d.argbColor(transTable[m][1], transTable[m][2], transTable[m][3]);
                        }
                    }
                }
                else if ((recolorMode & 0x8) != 0x0 && transTable != null) {
                    // replace colours found in the first column with the second
                    final int length = transTable.length;
                    int replaced = 0;
                    // Matches are on the exact 24-bit RGB value, and the first matching row wins
                    // for each entry.
                    for (int k = 0; k < colorCount; ++k) {
                        for (int m = 0; m < length; ++m) {
                            if (colors[k] == transTable[m][0]) {
                                colors[k] = transTable[m][1];
                                ++replaced;
                                break;
                            }
                        }
                        if (replaced > length) {
                            break;
                        }
                    }
                }
                // Entries go back as big-endian RGB bytes over the original data; bits above 24
                // are dropped.
                int out = chunkStart + 8;
                for (int k = 0; k < colorCount; ++k) {
                    array[out] = (byte)(colors[k] >> 16);
                    array[out + 1] = (byte)(colors[k] >> 8);
                    array[out + 2] = (byte)colors[k];
                    out += 3;
                }
                // rewrite the chunk CRC
                final int crc = crc32(array, chunkStart + 4, chunkStart + 4 + 4 + colorCount * 3);
                array[out + 0] = (byte)(crc >> 24 & 0xFF);
                array[out + 1] = (byte)(crc >> 16 & 0xFF);
                array[out + 2] = (byte)(crc >> 8 & 0xFF);
                out += 3;
                array[out] = (byte)(crc & 0xFF);
                // The wrapper spans the whole original range, so it decodes the image with the
                // rewritten palette.
                return new BitmapWrapper(array, n, n2);
            }
            catch (Exception ex) {}
        }
        else {
            bitmapWrapper = null;
        }
        return bitmapWrapper;
    }
    
    /**
     * Reflected CRC-32 over data[from, to): it starts from all ones and is inverted at the end.
     * crcTable must already be built.
     */
    public static int crc32(final byte[] data, int from, final int to) {
        long crc = 4294967295L;
        for (; from < to; ++from) {
            crc = crc >> 8 ^ crcTable[(int)((data[from] ^ crc) & 0xFFL)];
        }
        return (int)(crc ^ 0xFFFFFFFFL);
    }
    
    /**
     * Builds the standard reflected CRC-32 table: each of the 256 entries takes eight shift steps,
     * XORed with 0xEDB88320 whenever the low bit is set.
     */
    public static void initCrc32Table() {
        crcTable = new long[256];
        for (int i = 0; i < 256; ++i) {
            long value = i;
            for (int j = 0; j < 8; ++j) {
                if ((value & 1L) == 1L) {
                    value = (value >> 1 ^ 0xEDB88320L);
                }
                else {
                    value >>= 1;
                }
            }
            crcTable[i] = value;
        }
    }
    
    /**
     * Returns the plain, unrecoloured image n, using the same imageCache that loadImage uses for
     * mode 0; n of 0 or less gives null. Archive files are loaded once and kept for later ids.
     */
    public BitmapWrapper getImage(final int n) {
        BitmapWrapper bitmapWrapper = null;
        if (n > 0) {
            if (imageCache[n] != null) {
                bitmapWrapper = imageCache[n];
            }
            else {
                try {
                    this.tick();
                    if (n >= pakStartIndex) {
                        // For example n = 514 gives 514 - 384 = 130, so archive 2 and index 130 &
                        // 0x7F = 2.
                        final int archive = (n - pakStartIndex >> 7) + 1;
                        // Region 0 reads from the pak1 folder, and any other region reads from
                        // pak.
                        if (imageSub1Archive[archive] == null) {
                            if (region.getRegion() == 0) {
                                imageSub1Archive[archive] = loader.readAsset("pak1/img" + archive + ".bin");
                            }
                            else {
                                imageSub1Archive[archive] = loader.readAsset("pak/img" + archive + ".bin");
                            }
                        }
                        final byte[] data = imageSub1Archive[archive];
                        final int index = n - pakStartIndex & 0x7F;
                        // Archive layout: the first byte is the entry count, entry i's start
                        // offset is the int at 4 + 4i, its size is the next offset minus its own,
                        // and offsets are relative to the data area that begins at the first int
                        // times 4 plus 4.
                        final int count = GestureEngine.unsignedByte(data[0]);
                        final int base = GestureEngine.readInt(data, 0) * 4 + 4;
                        final int offset = GestureEngine.readInt(data, index * 4 + 4);
                        final int size = GestureEngine.readInt(data, (index + 1) * 4 + 4) - offset;
                        final int from = base + offset;
                        // A missing or empty pak entry falls through to the main archive below
                        // with the same id.
                        if (size > 0 && index < count) {
                            final byte[] bytes = new byte[size];
                            System.arraycopy(imageSub1Archive[archive], from, bytes, 0, size);
                            imageCache[n] = new BitmapWrapper(bytes, 0, size);
                            return imageCache[n];
                        }
                    }
                    // For example n = 300 gives archive 3 and index 44.
                    final int archive = (n >> 7) + 1;
                    if (imageArchive[archive] == null) {
                        // In region 0 archive 2 is read from file number 12 instead.
                        final int fileNumber = region.getRegion() == 0 && archive == 2 ? archive + 10 : archive;
                        imageArchive[archive] = loader.readAsset("image" + fileNumber + ".bin");
                    }
                    final byte[] data = imageArchive[archive];
                    final int index = n & 0x7F;
                    final int count = GestureEngine.unsignedByte(data[0]);
                    final int base = GestureEngine.readInt(data, 0) * 4 + 4;
                    final int offset = GestureEngine.readInt(data, index * 4 + 4);
                    final int size = GestureEngine.readInt(data, (index + 1) * 4 + 4) - offset;
                    final int from = base + offset;
                    if (size > 0 && index < count) {
                        final byte[] bytes = new byte[size];
                        System.arraycopy(data, from, bytes, 0, size);
                        imageCache[n] = new BitmapWrapper(bytes, 0, size);
                    }
                    else {
                        // With no archive entry, a loose PNG named by the id is read instead.
                        final byte[] asset = loader.readAsset("image/" + n + ".png");
                        final int length = asset.length;
                        imageCache[n] = new BitmapWrapper(asset, 0, length);
                    }
                    this.tick();
                    bitmapWrapper = imageCache[n];
                }
                catch (Exception ex) {
                    // Any failure leaves the cache slot empty and returns null, so a later call
                    // tries the load again.
                    imageCache[n] = null;
                }
            }
        }
        return bitmapWrapper;
    }
    
    public BitmapWrapper getImageVariant(final int id, final int mode) {
        // Key 0 is passed, so key-matched modes only find variants cached with key 0.
        return this.loadImage(id, mode, 0);
    }
    
    /**
     * Has an empty body, so the calls around loads and cache clears do nothing.
     */
    void tick() {
    }
    
    /**
     * Must be called before loadImage or getSprite, because variants are cached under the tint in
     * effect when they are made.
     */
    public void setTint(final int red, final int green, final int blue) {
        tintRed = red;
        tintGreen = green;
        tintBlue = blue;
    }
    
    void drawSprite(final int id, final int frame, final int x, final int y, final int flip) {
        // Draws with variant 0 and key 0, which uses the plain sprite cache.
        this.drawSpriteRecolored(id, frame, x, y, flip, 0, 0);
    }
    
    /**
     * Draws sequence frame of sprite id at x, y, and flip 1 mirrors it horizontally about x.
     * variant and paletteKey pick a recoloured copy as getSprite does.
     */
    void drawSpriteRecolored(final int id, final int frame, final int x, final int y, final int flip, int variant, final int paletteKey) {
        if (paletteKey == 0) {
            // Clearing bits 0x2 and 0x8 means a zero key never selects the key-matched modes; a
            // variant of only 0x2 becomes 0 and draws the plain sprite.
            variant &= 0xFFFFFFF5;
        }
        final SpriteData sprite = this.getSprite(id, variant, paletteKey);
        if (sprite == null) {
            return;
        }
        final short[] clips = sprite.clips;
        // frame selects a sequence, whose parts are drawn in array order, so later parts land on
        // top.
        final short[] parts = sprite.partClips[frame];
        final short[] partX = sprite.partX[frame];
        final short[] partY = sprite.partY[frame];
        for (int k = 0; k < parts.length; ++k) {
            final int clip = GestureEngine.unsignedShort(parts[k]);
            // A clip value of 0 marks an empty part and is skipped.
            if (clip > 0) {
                // For example clip 130 draws image 2 + pakStartIndex, which is 386 with the
                // default; the variant becomes the image mode, with key 0.
                if (clip >= 128) {
                    // values from 128 up refer to standalone pak images
                    final BitmapWrapper imageVariant = this.getImageVariant(GestureEngine.unsignedShort(parts[k]) - 128 + pakStartIndex, variant);
                    if (imageVariant != null) {
                        final short px = partX[k];
                        final short py = partY[k];
                        final int width = imageVariant.getWidth();
                        // A flip mirrors the part's span about x: px 10 and width 20 cover
                        // x+10..x+30 unflipped and x-30..x-10 flipped.
                        final int drawX = (flip == 1) ? (-(px + width)) : px;
                        g2d.drawRegion(imageVariant, 0, 0, width, imageVariant.getHeight(), drawX + x, py + y, flip);
                    }
                }
                else {
                    // Each clip takes four shorts (source x, source y, width, height), so clip 3
                    // reads clips[12..15].
                    int p = clip << 2;
                    if (p > 0) {
                        final short sx = clips[p];
                        final short sy = clips[p + 1];
                        final int width = GestureEngine.unsignedShort(clips[p + 2]);
                        p += 3;
                        final int height = GestureEngine.unsignedShort(clips[p]);
                        final short px = partX[k];
                        final short py = partY[k];
                        final int drawX = (flip == 1) ? (-(px + width)) : px;
                        // The sheet image is null when its recolour failed, and then the part is
                        // skipped.
                        if (sprite.image != null) {
                            g2d.drawRegion(sprite.image, sx, sy, width, height, drawX + x, py + y, flip);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws cell frame of image id, cut into frameWidth by frameHeight cells, with the given
     * recolour mode; only transform 1 takes the transformed path, and any other value draws
     * untransformed.
     */
    void drawImage(final int id, final int frame, final int frameWidth, final int frameHeight, final int x, final int y, final int transform, final int mode) {
        final BitmapWrapper image = this.getImageVariant(id, mode);
        if (transform == 1) {
            g2d.drawFrameTransformed(image, frame, frameWidth, frameHeight, x, y, transform);
        }
        else {
            g2d.drawFrame(image, frame, frameWidth, frameHeight, x, y);
        }
    }
    
    /**
     * Loads image n with mode n9 and draws a source region to a destination; n2 to n7 go to
     * drawRegion in the same positions drawSpriteRecolored uses, and n8 is passed as the transform
     * only when it is 1.
     */
    void drawImageFlipped(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        final BitmapWrapper image = this.getImageVariant(n, n9);
        if (n8 == 1) {
            g2d.drawRegion(image, n2, n3, n4, n5, n6, n7, n8);
        }
        else {
            g2d.drawRegion(image, n2, n3, n4, n5, n6, n7);
        }
    }
    
    /**
     * Writes the width and height of sequence n2 of sprite n into array[0] and array[1], caching
     * them in the sprite's width and height tables.
     */
    void computeSpriteBounds(final int n, final int n2, final int[] array) {
        final SpriteData sprite = this.getSprite(n, 0, 0);
        if (sprite == null) {
            return;
        }
        // A cached 0 by 0 counts as not yet computed, so an empty sequence is measured again on
        // every call.
        if (sprite.widthTable[n2] == 0 && sprite.heightTable[n2] == 0) {
            short minX = 0;
            int maxX = 0;
            short minY = 0;
            int maxY = 0;
            final short[] clips = sprite.clips;
            final short[] parts = sprite.partClips[n2];
            final short[] partX = sprite.partX[n2];
            final short[] partY = sprite.partY[n2];
            int height = 0;
            int width = 0;
            for (int k = 0; k < parts.length; ++k) {
                final int clip = GestureEngine.unsignedShort(parts[k]);
                if (clip > 0) {
                    if (clip >= 128) {
                        // Sizes come from the plain image (mode 0), matching how
                        // drawSpriteRecolored resolves clips of 128 and above.
                        final BitmapWrapper imageVariant = this.getImageVariant(GestureEngine.unsignedShort(parts[k]) - 128 + pakStartIndex, 0);
                        if (imageVariant != null) {
                            width = imageVariant.getWidth();
                            height = imageVariant.getHeight();
                        }
                    }
                    else {
                        final int p = clip << 2;
                        if (p > 0) {
                            width = GestureEngine.unsignedShort(clips[p + 2]);
                            height = GestureEngine.unsignedShort(clips[p + 3]);
                        }
                    }
                    final short px = partX[k];
                    final short py = partY[k];
                    // The first part seeds the box, and later parts widen it.
                    if (k == 0) {
                        maxX = px + width;
                        maxY = py + height;
                        minY = py;
                        minX = px;
                    }
                    else {
                        if (minX > px) {
                            minX = px;
                        }
                        if (minY > py) {
                            minY = py;
                        }
                        if (maxX < px + width) {
                            maxX = px + width;
                        }
                        if (maxY < py + height) {
                            maxY = py + height;
                        }
                    }
                }
            }
            final short[] widthTable = sprite.widthTable;
            // The size adds the absolute extents on each side of the origin: parts at px -10 width
            // 20 and at px 5 width 15 give minX -10 and maxX 20, so a width of 30.
            final int absX = Math.abs(minX);
            widthTable[n2] = (short)(array[0] = Math.abs(maxX) + absX);
            final short[] heightTable = sprite.heightTable;
            final int absY = Math.abs(minY);
            heightTable[n2] = (short)(array[1] = Math.abs(maxY) + absY);
            return;
        }
        array[0] = sprite.widthTable[n2];
        array[1] = sprite.heightTable[n2];
    }
    
    /**
     * Stores the shared collaborators and resets every image, archive and sprite cache, so any
     * earlier loaded state is dropped.
     */
    public void init(final GestureEngine loader, final ScreenRenderer g2d, final RegionDetector region) {
        ImageBank.loader = loader;
        ImageBank.g2d = g2d;
        ImageBank.region = region;
        imageRegionCount = 2;
        for (int i = 0; i < imageCache.length; ++i) {
            imageCache[i] = null;
            imagePaletteCache[i] = null;
        }
        this.clearSprites();
        idleTime = 0L;
        t1 = 0L;
        for (int j = 0; j < 6; ++j) {
            imageArchive[j] = null;
        }
        for (int k = 0; k < imageSub1Archive.length; ++k) {
            imageSub1Archive[k] = null;
        }
        greyTable = null;
        greyTable = new int[3][256];
        // Integer percentage weights: entry 255 gives 28 in table 0, 150 in table 1 and 76 in
        // table 2.
        for (int l = 0; l < 256; ++l) {
            greyTable[0][l] = l * 11 / 100;
            greyTable[1][l] = l * 59 / 100;
            greyTable[2][l] = l * 30 / 100;
        }
        try {
            // Requests a garbage collection and waits 50 ms after dropping the caches;
            // interruptions and other exceptions are ignored.
            System.gc();
            Thread.sleep(50L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns only the width from computeSpriteBounds for sprite n, sequence n2.
     */
    int getSpriteWidth(final int n, final int n2) {
        final int[] array = new int[2];
        this.computeSpriteBounds(n, n2, array);
        return array[0];
    }
    
    /**
     * n is the image id, mode the recolour mode bits, and key the key for modes 0x2, 0x8 and 0x10.
     * Mode 0 uses the plain imageCache. Other modes use the per-id variant cache, matched either
     * by the current tint or by the key.
     */
    public BitmapWrapper loadImage(final int n, final int mode, final int key) {
        BitmapWrapper bitmapWrapper;
        if (n <= 0) {
            bitmapWrapper = null;
        }
        else {
            // recolorPng reads the mode from recolorMode, so recolorMode has to be set before any
            // recolour.
            recolorMode = mode;
            if (recolorMode > 0) {
                if (imagePaletteCache[n] != null) {
                    // Slots are scanned from count - 1 down, so a newer matching variant is found
                    // before an older one.
                    for (int k = imagePaletteCache[n].count - 1; k >= 0; --k) {
                        if (imagePaletteCache[n].images[k] != null) {
                            // The tint bits are checked first, so a mode with both 0x1 and 0x2 set
                            // is matched by tint only.
                            if ((recolorMode & (0x1 | 0x4)) != 0x0) {
                                if (imagePaletteCache[n].red[k] == tintRed && imagePaletteCache[n].green[k] == tintGreen && imagePaletteCache[n].blue[k] == tintBlue) {
                                    return imagePaletteCache[n].images[k];
                                }
                            }
                            else if ((recolorMode & (0x8 | 0x2 | 0x10)) != 0x0 && imagePaletteCache[n].keys[k] == key) {
                                return imagePaletteCache[n].images[k];
                            }
                        }
                    }
                }
            }
            else if (imageCache[n] != null) {
                return imageCache[n];
            }
            recolorMode = mode;
            if (imagePaletteCache[n] == null) {
                imagePaletteCache[n] = new ImageVariants();
                imagePaletteCache[n].count = 0;
            }
            // The slot, the current tint and the key are recorded before loading. A failed load
            // still uses up a slot, leaving its image null, and lookups skip null images.
            final byte slot = imagePaletteCache[n].count;
            imagePaletteCache[n].red[slot] = tintRed;
            imagePaletteCache[n].green[slot] = tintGreen;
            imagePaletteCache[n].blue[slot] = tintBlue;
            imagePaletteCache[n].keys[slot] = key;
            imagePaletteCache[n].count++;
            // count is capped at 3, and lookups scan only slots below count.
            if (imagePaletteCache[n].count >= 3) {
                imagePaletteCache[n].count = 3;
            }
            try {
                this.tick();
                // Same archive lookup as getImage, with the pak archive tried first for high ids.
                if (n >= pakStartIndex) {
                    final int archive = (n - pakStartIndex >> 7) + 1;
                    if (imageSub1Archive[archive] == null) {
                        if (region.getRegion() == 0) {
                            imageSub1Archive[archive] = loader.readAsset("pak1/img" + archive + ".bin");
                        }
                        else {
                            imageSub1Archive[archive] = loader.readAsset("pak/img" + archive + ".bin");
                        }
                    }
                    final byte[] data = imageSub1Archive[archive];
                    final int index = n - pakStartIndex & 0x7F;
                    final int count = GestureEngine.unsignedByte(data[0]);
                    final int base = GestureEngine.readInt(data, 0) * 4 + 4;
                    final int offset = GestureEngine.readInt(data, index * 4 + 4);
                    final int size = GestureEngine.readInt(data, (index + 1) * 4 + 4) - offset;
                    final int from = base + offset;
                    if (size > 0 && index < count) {
                        final byte[] bytes = new byte[size];
                        System.arraycopy(imageSub1Archive[archive], from, bytes, 0, size);
                        if (recolorMode > 0) {
                            // Bit 0x10 caches the unmodified bytes under the key, without
                            // recolouring.
                            if ((recolorMode & 0x10) != 0x0) {
                                bitmapWrapper = new BitmapWrapper(bytes, 0, size);
                                imagePaletteCache[n].images[slot] = bitmapWrapper;
                                return bitmapWrapper;
                            }
                            // recolorPng returns null on failure, which leaves this slot's image
                            // null.
                            bitmapWrapper = recolorPng(bytes, 0, size);
                            imagePaletteCache[n].images[slot] = bitmapWrapper;
                            return bitmapWrapper;
                        }
                        bitmapWrapper = new BitmapWrapper(bytes, 0, size);
                        imageCache[n] = bitmapWrapper;
                        return bitmapWrapper;
                    }
                }
                final int archive = (n >> 7) + 1;
                if (imageArchive[archive] == null) {
                    final int fileNumber = region.getRegion() == 0 && archive == 2 ? archive + 10 : archive;
                    imageArchive[archive] = loader.readAsset("image" + fileNumber + ".bin");
                }
                final byte[] data = imageArchive[archive];
                final int index = n & 0x7F;
                final int count = GestureEngine.unsignedByte(data[0]);
                final int base = GestureEngine.readInt(data, 0) * 4 + 4;
                final int offset = GestureEngine.readInt(data, index * 4 + 4);
                final int size = GestureEngine.readInt(data, (index + 1) * 4 + 4) - offset;
                final int from = base + offset;
                if (size > 0 && index < count) {
                    final byte[] bytes = new byte[size];
                    System.arraycopy(data, from, bytes, 0, size);
                    if (recolorMode > 0) {
                        if ((recolorMode & 0x10) != 0x0) {
                            bitmapWrapper = new BitmapWrapper(bytes, 0, size);
                            imagePaletteCache[n].images[slot] = bitmapWrapper;
                        }
                        else {
                            bitmapWrapper = recolorPng(bytes, 0, size);
                            imagePaletteCache[n].images[slot] = bitmapWrapper;
                        }
                    }
                    else {
                        bitmapWrapper = new BitmapWrapper(bytes, 0, size);
                        imageCache[n] = bitmapWrapper;
                    }
                }
                else {
                    // The loose file path here starts with a slash.
                    final byte[] asset = loader.readAsset("/image/" + n + ".png");
                    final int length = asset.length;
                    if (recolorMode == 0) {
                        bitmapWrapper = new BitmapWrapper(asset, 0, length);
                        imageCache[n] = bitmapWrapper;
                    }
                    else if ((recolorMode & 0x10) != 0x0) {
                        bitmapWrapper = new BitmapWrapper(asset, 0, length);
                        imagePaletteCache[n].images[slot] = bitmapWrapper;
                    }
                    else {
                        bitmapWrapper = recolorPng(asset, 0, length);
                        imagePaletteCache[n].images[slot] = bitmapWrapper;
                    }
                }
                this.tick();
                // recolorMode goes back to 0 only on this path; the pak branch returns above leave
                // it at mode.
                recolorMode = 0;
            }
            catch (Exception ex) {
                // Only the plain cache entry is cleared here; the claimed variant slot keeps a
                // null image.
                imageCache[n] = null;
                bitmapWrapper = null;
            }
        }
        return bitmapWrapper;
    }
    
    /**
     * Drops every cached image and variant; archives already read stay loaded.
     */
    public void clearCache() {
        for (int i = imageCache.length - 1; i >= 0; --i) {
            imageCache[i] = null;
            if (imagePaletteCache[i] != null) {
                for (int j = 0; j < imagePaletteCache[i].count; ++j) {
                    imagePaletteCache[i].images[j] = null;
                }
                imagePaletteCache[i] = null;
            }
        }
        this.tick();
    }
    
    /**
     * Ids outside the cache range are ignored.
     */
    public void releaseImage(final int n) {
        if (n < 0 || n >= imageCache.length) {
            return;
        }
        imageCache[n] = null;
        if (imagePaletteCache[n] != null) {
            for (int i = 0; i < imagePaletteCache[n].count; ++i) {
                imagePaletteCache[n].images[i] = null;
            }
            imagePaletteCache[n] = null;
        }
    }
    
    /**
     * Returns sprite id, parsed from its .chr file. mode 0 uses the single plain cache. Other
     * modes keep up to three recoloured copies per id, matched by tint (bits 0x1, 0x4) or by
     * paletteIndex (bits 0x2, 0x8). Ids must stay below 128.
     */
    public SpriteData getSprite(final int id, final int mode, final int paletteIndex) {
        // Tint or key matching works as in loadImage, but on spriteCopies rows 0 up to
        // paletteCount[id].
        if (id <= 0) {
            return null;
        }
        recolorMode = mode;
        if (recolorMode > 0) {
            for (int i = 0; i < paletteCount[id]; ++i) {
                if (spriteCopies[i][id] != null) {
                    if ((recolorMode & 0x5) != 0x0) {
                        // The tintRed, tintGreen and tintBlue fields hold the tint the copy was made
                        // with.
                        if (spriteCopies[i][id].tintRed == tintRed && spriteCopies[i][id].tintGreen == tintGreen && spriteCopies[i][id].tintBlue == tintBlue) {
                            return spriteCopies[i][id];
                        }
                    }
                    else if ((recolorMode & 0xA) != 0x0 && spriteCopies[i][id].paletteKey == paletteIndex) {
                        return spriteCopies[i][id];
                    }
                }
            }
        }
        else if (spriteCache[id] != null) {
            return spriteCache[id];
        }
        this.tick();
        byte[] asset;
        // Region 0 reads .chr files from pak1, and any other region reads from pak.
        if (region.getRegion() == 0) {
            // pathBuffer is one shared buffer, emptied before each path is built.
            asset = loader.readAsset(pathBuffer.delete(0, 16).append("pak1/").append(id).append(".chr").toString());
        }
        else {
            asset = loader.readAsset(pathBuffer.delete(0, 16).append("pak/").append(id).append(".chr").toString());
        }
        // A missing file returns before any cache entry is made.
        if (asset == null) {
            return null;
        }
        SpriteData sprite;
        // The new copy is registered before parsing, and each miss takes the next of the three
        // rows. Once all three are used, a miss replaces the last.
        if (recolorMode > 0) {
            sprite = new SpriteData();
            if (paletteCount[id] >= 3) {
                paletteCount[id] = 2;
            }
            spriteCopies[paletteCount[id]][id] = sprite;
            sprite.tintRed = tintRed;
            sprite.tintGreen = tintGreen;
            sprite.tintBlue = tintBlue;
            sprite.paletteKey = paletteIndex;
            paletteCount[id]++;
        }
        else {
            sprite = new SpriteData();
            spriteCache[id] = sprite;
        }
        if (sprite == null) {
            return null;
        }
        // Layout: byte 10 is the clip count, then 8 bytes per clip as four shorts (x, y, width,
        // height) starting at byte 11.
        sprite.clipCount = GestureEngine.unsignedByte(asset[10]);
        sprite.clips = new short[sprite.clipCount * 4];
        for (int j = 0; j < sprite.clipCount; ++j) {
            sprite.clips[j * 4] = GestureEngine.readShort(asset, j * 8 + 11);
            sprite.clips[j * 4 + 1] = GestureEngine.readShort(asset, j * 8 + 11 + 2);
            sprite.clips[j * 4 + 2] = GestureEngine.readShort(asset, j * 8 + 11 + 4);
            sprite.clips[j * 4 + 3] = GestureEngine.readShort(asset, j * 8 + 11 + 6);
        }
        // For example 3 clips put the sequence count byte at 3 * 8 + 11 = 35.
        final int sequenceStart = sprite.clipCount * 8 + 11;
        sprite.sequenceCount = GestureEngine.unsignedByte(asset[sequenceStart]);
        int pos = sequenceStart + 1;
        sprite.partClips = new short[sprite.sequenceCount][];
        sprite.partX = new short[sprite.sequenceCount][];
        sprite.partY = new short[sprite.sequenceCount][];
        sprite.widthTable = new short[sprite.sequenceCount];
        sprite.heightTable = new short[sprite.sequenceCount];
        for (int k = 0; k < sprite.sequenceCount; ++k) {
            // Each sequence is a part-count byte followed by 6 bytes per part: clip id, x offset
            // and y offset.
            final int partCount = GestureEngine.unsignedByte(asset[pos]);
            final short[] clipIds = sprite.partClips[k] = new short[partCount];
            final short[] xs = sprite.partX[k] = new short[partCount];
            final short[] ys = sprite.partY[k] = new short[partCount];
            ++pos;
            for (int l = 0; l < partCount; ++l) {
                clipIds[l] = GestureEngine.readShort(asset, pos);
                pos += 2;
                xs[l] = GestureEngine.readShort(asset, pos);
                pos += 2;
                ys[l] = GestureEngine.readShort(asset, pos);
                pos += 2;
            }
        }
        // the embedded sheet image follows the frame table
        final int imageSize = GestureEngine.unsignedShort(GestureEngine.readShort(asset, pos));
        pos += 2;
        // The image is copied out, so recolorPng rewrites the copy and leaves asset unchanged.
        final byte[] imageBytes = new byte[imageSize];
        System.arraycopy(asset, pos, imageBytes, 0, imageSize);
        if (recolorMode > 0) {
            sprite.image = recolorPng(imageBytes, 0, imageSize);
        }
        else {
            sprite.image = new BitmapWrapper(imageBytes, 0, imageSize);
        }
        if (sprite.image != null) {
            // Tile size is the whole sheet image's size and is set only when the image loaded.
            sprite.tileWidth = sprite.image.getWidth();
            sprite.tileHeight = sprite.image.getHeight();
        }
        return sprite;
    }
    
    /**
     * Clears every id from 0 to spriteCache.length - 1, plain and recoloured.
     */
    void clearSprites() {
        for (int i = 0; i < spriteCache.length; ++i) {
            this.clearSprite(i);
        }
        this.tick();
    }
    
    /**
     * Releases sprite n and its recoloured copies. Fields are cleared in place, so a caller still
     * holding one of these objects sees it empty. The copies stay in spriteCopies until
     * overwritten, but paletteCount 0 hides them from lookup.
     */
    void clearSprite(final int n) {
        // Negative ids are ignored.
        if (n >= 0) {
            if (spriteCache[n] != null) {
                spriteCache[n].clipCount = 0;
                spriteCache[n].clips = null;
                for (int i = 0; i < spriteCache[n].sequenceCount; ++i) {
                    spriteCache[n].partClips[i] = null;
                    spriteCache[n].partX[i] = null;
                    spriteCache[n].partY[i] = null;
                }
                spriteCache[n].sequenceCount = 0;
                spriteCache[n].partClips = null;
                spriteCache[n].partX = null;
                spriteCache[n].partY = null;
                spriteCache[n].image = null;
                spriteCache[n].tileWidth = 0;
                spriteCache[n].tileHeight = 0;
                spriteCache[n] = null;
            }
            for (int j = 0; j < paletteCount[n]; ++j) {
                final SpriteData spriteData = spriteCopies[j][n];
                if (spriteData != null) {
                    spriteData.clipCount = 0;
                    spriteData.clips = null;
                    for (int k = 0; k < spriteData.sequenceCount; ++k) {
                        spriteData.partClips[k] = null;
                        spriteData.partX[k] = null;
                        spriteData.partY[k] = null;
                    }
                    spriteData.sequenceCount = 0;
                    spriteData.partClips = null;
                    spriteData.partX = null;
                    spriteData.partY = null;
                    spriteData.image = null;
                    spriteData.tileWidth = 0;
                    spriteData.tileHeight = 0;
                }
            }
            paletteCount[n] = 0;
        }
    }
}
