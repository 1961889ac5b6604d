import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics sprite: an indexed image with palettes, modules (rectangles of the image), frames
 * (modules placed and flipped) and animations (frames with a duration, an offset and a flip each;
 * one entry of an animation is an aframe). A font is a sprite whose frames are glyphs, plus a
 * char map. Data, the payload of a pack entry (little-endian):
 *
 * <pre>
 * u16 imageW, u16 imageH
 * u8  paletteCount; per palette: u8 colourCount; colourCount x u32 ARGB (alpha 0 = transparent)
 * imageW*imageH bytes: palette index per pixel, row-major
 * u16 moduleCount; per module: u16 x, u16 y, u16 w, u16 h          (rect in the image)
 * u16 frameCount;  per frame: u8 n (>= 1); n x { u16 module, s16 dx, s16 dy, u8 flags }
 * u16 animCount;   per anim:  u8 n (>= 1); n x { u16 frame, u8 duration (>= 1), s16 dx, s16 dy, u8 flags }
 * </pre>
 *
 * Flags: bit 0 flips X, bit 1 flips Y, each mirroring about the point the frame is drawn at (a
 * module at dx..dx+w comes to -dx-w..-dx). A char advances by its glyph frame's width + 1; the
 * line height is the tallest frame, and lines are 1 px apart. In text, a backslash and a digit
 * switch to that palette for the chars after them.
 */
class SpriteTemplate {
    /** drawRegion transform for flip bits 0..3. */
    private static final int[] TRANSFORMS = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

    /** Per anim, its first aframe index; entry [animCount] is the aframe total. */
    short[] animFrameStart;
    /** Per aframe index: frame id, duration (>= 1), offset px, flip flags. */
    short[] aframeFrames;
    byte[] frameDurations;
    short[] frameOffsetsX;
    short[] frameOffsetsY;
    byte[] aframeFlags;
    /** Per frame, its first part index; entry [frameCount] is the part total. */
    short[] framePartStart;
    short[] partModules;
    short[] partX;
    short[] partY;
    byte[] partFlags;
    short[] moduleX;
    short[] moduleY;
    short[] moduleW;
    short[] moduleH;
    int imageWidth;
    int imageHeight;
    int[][] palettes;
    byte[] pixels;
    Image[] images;
    int palette;
    short[] charMap;
    int lineHeight;
    private int readPos;
    private final int[] partRect = new int[4];
    private final int[] bounds = new int[4];

    void load(byte[] data, int offset, int paletteMask, int unused, Object unused2) {
        readPos = offset;
        imageWidth = readU16(data);
        imageHeight = readU16(data);
        palettes = new int[data[readPos++] & 0xff][];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = new int[data[readPos++] & 0xff];
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = readU16(data) | readU16(data) << 16;
            }
        }
        images = new Image[palettes.length];
        pixels = new byte[imageWidth * imageHeight];
        System.arraycopy(data, readPos, pixels, 0, pixels.length);
        readPos += pixels.length;
        int count = readU16(data);
        moduleX = new short[count];
        moduleY = new short[count];
        moduleW = new short[count];
        moduleH = new short[count];
        for (int m = 0; m < count; m++) {
            moduleX[m] = (short) readU16(data);
            moduleY[m] = (short) readU16(data);
            moduleW[m] = (short) readU16(data);
            moduleH[m] = (short) readU16(data);
        }
        count = readU16(data);
        framePartStart = new short[count + 1];
        int total = countEntries(data, count, 7);
        partModules = new short[total];
        partX = new short[total];
        partY = new short[total];
        partFlags = new byte[total];
        for (int f = 0, part = 0; f < count; f++) {
            framePartStart[f] = (short) part;
            for (int n = data[readPos++] & 0xff; n > 0; n--, part++) {
                partModules[part] = (short) readU16(data);
                partX[part] = (short) readU16(data);
                partY[part] = (short) readU16(data);
                partFlags[part] = data[readPos++];
            }
        }
        framePartStart[count] = (short) total;
        lineHeight = 0;
        for (int f = 0; f < count; f++) {
            lineHeight = Math.max(lineHeight, getFrameHeight(f));
        }
        count = readU16(data);
        animFrameStart = new short[count + 1];
        total = countEntries(data, count, 8);
        aframeFrames = new short[total];
        frameDurations = new byte[total];
        frameOffsetsX = new short[total];
        frameOffsetsY = new short[total];
        aframeFlags = new byte[total];
        for (int a = 0, k = 0; a < count; a++) {
            animFrameStart[a] = (short) k;
            for (int n = data[readPos++] & 0xff; n > 0; n--, k++) {
                aframeFrames[k] = (short) readU16(data);
                frameDurations[k] = data[readPos++];
                frameOffsetsX[k] = (short) readU16(data);
                frameOffsetsY[k] = (short) readU16(data);
                aframeFlags[k] = data[readPos++];
            }
        }
        animFrameStart[count] = (short) total;
    }

    private int readU16(byte[] data) {
        int value = data[readPos] & 0xff | (data[readPos + 1] & 0xff) << 8;
        readPos += 2;
        return value;
    }

    /** Sums the u8 counts of the next count lists of entrySize-byte entries; leaves readPos as it was. */
    private int countEntries(byte[] data, int count, int entrySize) {
        int pos = readPos;
        int total = 0;
        for (int i = 0; i < count; i++) {
            int n = data[pos++] & 0xff;
            total += n;
            pos += n * entrySize;
        }
        return total;
    }

    /** Builds the image for palette p from the indexed pixels; colour indexes past the palette are transparent. */
    void buildImages(int p, int a, int b, int c) {
        if (pixels == null || p < 0 || p >= palettes.length || pixels.length == 0) {
            return;
        }
        int[] colours = palettes[p];
        int[] argb = new int[pixels.length];
        for (int i = 0; i < argb.length; i++) {
            int index = pixels[i] & 0xff;
            argb[i] = index < colours.length ? colours[index] : 0;
        }
        images[p] = Image.createRGBImage(argb, imageWidth, imageHeight, true);
    }

    /** Drops the indexed pixels and colours; the built images stay. */
    void freeData() {
        pixels = null;
        palettes = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** The current palette's image, else the first one built, else null (nothing is drawn). */
    private Image currentImage() {
        if (palette >= 0 && palette < images.length && images[palette] != null) {
            return images[palette];
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                return images[i];
            }
        }
        return null;
    }

    int getFrameCount(int anim) {
        return animFrameStart[anim + 1] - animFrameStart[anim];
    }

    int getFrameId(int anim, int aframe) {
        return aframeFrames[animFrameStart[anim] + aframe];
    }

    int getPartCount(int frameId) {
        return framePartStart[frameId + 1] - framePartStart[frameId];
    }

    /**
     * Places a part relative to the draw point into partRect (x, y, w, h): flipped by innerFlags
     * about the frame origin, moved by (dx, dy), then flipped by flags about the draw point.
     */
    private void placePart(int part, int dx, int dy, int innerFlags, int flags) {
        int module = partModules[part];
        int w = moduleW[module];
        int h = moduleH[module];
        int x = partX[part];
        int y = partY[part];
        if ((innerFlags & 1) != 0) {
            x = -x - w;
        }
        if ((innerFlags & 2) != 0) {
            y = -y - h;
        }
        x += dx;
        y += dy;
        if ((flags & 1) != 0) {
            x = -x - w;
        }
        if ((flags & 2) != 0) {
            y = -y - h;
        }
        partRect[0] = x;
        partRect[1] = y;
        partRect[2] = w;
        partRect[3] = h;
    }

    /** Draws a frame when g is not null; widens rect (minX, minY, maxX, maxY) when rect is not null. */
    private void renderFrame(Graphics g, int frame, int x, int y, int dx, int dy, int innerFlags, int flags, int[] rect) {
        Image image = g != null ? currentImage() : null;
        for (int part = framePartStart[frame]; part < framePartStart[frame + 1]; part++) {
            placePart(part, dx, dy, innerFlags, flags);
            int px = x + partRect[0];
            int py = y + partRect[1];
            if (rect != null) {
                rect[0] = Math.min(rect[0], px);
                rect[1] = Math.min(rect[1], py);
                rect[2] = Math.max(rect[2], px + partRect[2]);
                rect[3] = Math.max(rect[3], py + partRect[3]);
            }
            if (image != null) {
                int module = partModules[part];
                g.drawRegion(image, moduleX[module], moduleY[module], partRect[2], partRect[3],
                        TRANSFORMS[(partFlags[part] ^ innerFlags ^ flags) & 3], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void clearRect(int[] rect) {
        rect[0] = Integer.MAX_VALUE;
        rect[1] = Integer.MAX_VALUE;
        rect[2] = Integer.MIN_VALUE;
        rect[3] = Integer.MIN_VALUE;
    }

    /** Bounds of a frame drawn at 0,0 unflipped, into bounds. */
    private int[] frameBounds(int frame) {
        clearRect(bounds);
        renderFrame(null, frame, 0, 0, 0, 0, 0, 0, bounds);
        return bounds;
    }

    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int unusedA, int unusedB) {
        int k = animFrameStart[anim] + aframe;
        renderFrame(g, aframeFrames[k], x, y, frameOffsetsX[k], frameOffsetsY[k], aframeFlags[k], flags & 3, null);
    }

    /** rect = minX, minY, maxX, maxY px of the aframe as drawFrame draws it at (x, y). */
    void getFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags) {
        int k = animFrameStart[anim] + aframe;
        clearRect(rect);
        renderFrame(null, aframeFrames[k], x, y, frameOffsetsX[k], frameOffsetsY[k], aframeFlags[k], flags & 3, rect);
    }

    /** rect = x, y, w, h px of part module of the aframe's frame, flipped as drawn, without the aframe offset. */
    void getPartRect(int anim, int aframe, int module, int[] rect, int flags) {
        int k = animFrameStart[anim] + aframe;
        placePart(framePartStart[aframeFrames[k]] + module, 0, 0, aframeFlags[k], flags & 3);
        rect[0] = partRect[0];
        rect[1] = partRect[1];
        rect[2] = partRect[2];
        rect[3] = partRect[3];
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        renderFrame(g, frame, x, y, 0, 0, 0, flags & 3, null);
    }

    int getFrameWidth(int frame) {
        int[] rect = frameBounds(frame);
        return rect[2] - rect[0];
    }

    int getFrameHeight(int frame) {
        int[] rect = frameBounds(frame);
        return rect[3] - rect[1];
    }

    /** Layers call drawTileFlipped, whose flips mirror about the draw point as paintFrame's do. */
    int getDrawMode() {
        return 1;
    }

    /** Draws frame tile with its flips kept inside the frame's own box. */
    void drawTile(Graphics g, int tile, int x, int y, int transform) {
        int[] rect = frameBounds(tile);
        if ((transform & 1) != 0) {
            x += rect[0] + rect[2];
        }
        if ((transform & 2) != 0) {
            y += rect[1] + rect[3];
        }
        paintFrame(g, tile, x, y, transform);
    }

    /** Draws frame tile flipped about (x, y); the caller has moved the point by a tile for each flip. */
    void drawTileFlipped(Graphics g, int tile, int x, int y, int transform) {
        paintFrame(g, tile, x, y, transform);
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return 1;
    }

    private int glyphOf(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    /** Glyph width + 1; a char with no glyph advances half the line height. */
    private int charAdvance(char c) {
        int glyph = glyphOf(c);
        return glyph >= 0 ? getFrameWidth(glyph) + 1 : lineHeight >> 1;
    }

    /** True where a backslash and a digit start at i: a palette switch, drawn as nothing. */
    private static boolean isPaletteCode(String text, int i) {
        return text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) >= '0'
                && text.charAt(i + 1) <= '9';
    }

    /** Advance of the char at i; both chars of a palette switch take none. */
    private int advanceAt(String text, int i) {
        if (isPaletteCode(text, i) || i > 0 && isPaletteCode(text, i - 1)) {
            return 0;
        }
        return charAdvance(text.charAt(i));
    }

    private int textWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += advanceAt(text, i);
        }
        return width;
    }

    /** How far above y a block of the given height starts for anchor (BASELINE counts as BOTTOM). */
    private static int blockShift(int height, int anchor) {
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        return 0;
    }

    /** Draws text[start, end) as one line whose top is top, placed on x by the horizontal anchor bits. */
    private void drawLine(Graphics g, String text, int start, int end, int x, int top, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, start, end);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, start, end) >> 1;
        }
        for (int i = start; i < end; i++) {
            if (isPaletteCode(text, i)) {
                setPalette(text.charAt(++i) - '0');
                continue;
            }
            char c = text.charAt(i);
            int glyph = glyphOf(c);
            if (glyph >= 0) {
                int[] rect = frameBounds(glyph);
                paintFrame(g, glyph, x - rect[0], top, 0);
            }
            x += charAdvance(c);
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length(), x, y - blockShift(lineHeight, anchor), anchor);
    }

    /** Draws text that may hold several lines split by '\n', the block placed by anchor. */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        int step = lineHeight + getLineSpacing();
        int top = y - blockShift(lines * step - getLineSpacing(), anchor);
        for (int start = 0; start <= text.length(); top += step) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            drawLine(g, text, start, end, x, top, anchor);
            start = end + 1;
        }
    }

    /**
     * Breaks text into lines of at most width px, at spaces where it can, and at every '\n'.
     * Result: [0] line count, [1] unused, [2] widest line px, then per line its start and end
     * (exclusive) char index.
     */
    short[] wrapText(String text, int width) {
        int length = text.length();
        short[] lines = new short[3 + 2 * (length + 1)];
        int count = 0;
        int widest = 0;
        int pos = 0;
        do {
            int start = pos;
            int lineWidth = 0;
            int lastSpace = -1;
            int i = start;
            for (; i < length && text.charAt(i) != '\n'; i++) {
                int advance = advanceAt(text, i);
                if (lineWidth + advance > width && i > start) {
                    break;
                }
                if (text.charAt(i) == ' ') {
                    lastSpace = i;
                }
                lineWidth += advance;
            }
            int end = i;
            pos = i;
            if (i < length && text.charAt(i) == '\n' || i < length && text.charAt(i) == ' ') {
                pos = i + 1;
            } else if (i < length && lastSpace > start) {
                end = lastSpace;
                pos = lastSpace + 1;
            }
            lines[3 + 2 * count] = (short) start;
            lines[4 + 2 * count] = (short) end;
            widest = Math.max(widest, textWidth(text, start, end));
            count++;
        } while (pos < length);
        lines[0] = (short) count;
        lines[2] = (short) widest;
        return lines;
    }

    /**
     * Draws lines firstLine.. of a wrapText result (count -1 = all that are left), the block placed
     * by anchor.
     */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int count, int anchor) {
        if (count < 0 || firstLine + count > lines[0]) {
            count = lines[0] - firstLine;
        }
        if (count <= 0) {
            return;
        }
        int step = lineHeight + getLineSpacing();
        int top = y - blockShift(count * step - getLineSpacing(), anchor);
        for (int line = firstLine; line < firstLine + count; line++, top += step) {
            int end = Math.min(lines[4 + 2 * line], text.length());
            drawLine(g, text, Math.min(lines[3 + 2 * line], end), end, x, top, anchor);
        }
    }
}
