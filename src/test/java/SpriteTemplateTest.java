/*
 * Encodes a tiny sprite by hand in the little-endian layout SpriteTemplate reads, loads it either
 * directly or through GameScreen's private pack functions, and draws it onto white images whose
 * pixels are compared one by one. spriteData is the only source of the sprite bytes, and each test
 * builds and loads its own copy, so no state is shared between tests. Every expected colour
 * follows from the 4x2 image, the modules and the frames described above spriteData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds a small sprite in the SpriteTemplate data format, loads it (straight and through
 * GameScreen's pack reader) and checks the pixels drawn for animation frames and strings.
 */
public class SpriteTemplateTest {
    /**
     * Expected colours are written as opaque ARGB, the form Image.getRGB reports.
     */
    private static final int WHITE = 0xffffffff;
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff00ff00;
    private static final int BLUE = 0xff0000ff;
    private static final int YELLOW = 0xffffff00;

    /**
     * Runs once before any Image or Graphics is created in the tests.
     */
    @BeforeClass
    public static void setUpDevice() {
        TestDevice.setUp();
    }

    /**
     * write(int) keeps only the low 8 bits, so a larger value is truncated.
     */
    private static void u8(ByteArrayOutputStream out, int v) {
        out.write(v);
    }

    /**
     * Low byte first; for example 0x0102 is written as 02 01.
     */
    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * Two 16-bit halves, low half first; >>> keeps the high half unsigned, so RED 0xffff0000 is
     * written as 00 00 ff ff.
     */
    private static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v);
        u16(out, v >>> 16);
    }

    /**
     * Image 4x2: palette 0 = {transparent, red, green, blue}, palette 1 has yellow for red.
     * Pixels: row 0 = 1 2 0 3, row 1 = 1 1 3 3. Modules: 0 = (0,0,2,2), 1 = (2,0,2,2).
     * Frames: 0 = module 0; 1 = module 0 at 0,0 and module 1 at 2,0; 2 = module 1; 3 = module 0
     * flipped X. Anim 0: frame 0 (duration 1), frame 1 (duration 2, offset 1,2).
     */
    static byte[] spriteData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 4);
        u16(out, 2);
        // Two palettes follow, each a count byte and then that many 32-bit colours.
        u8(out, 2);
        u8(out, 4);
        u32(out, 0);
        u32(out, RED);
        u32(out, GREEN);
        u32(out, BLUE);
        u8(out, 4);
        u32(out, 0);
        u32(out, YELLOW);
        u32(out, GREEN);
        u32(out, BLUE);
        // One byte per pixel, row by row, each an index into the palette.
        out.write(new byte[] {1, 2, 0, 3, 1, 1, 3, 3}, 0, 8);
        // The module count, then each module's x, y, width and height as 16-bit values.
        u16(out, 2);
        int[][] modules = {{0, 0, 2, 2}, {2, 0, 2, 2}};
        for (int[] m : modules) {
            for (int v : m) {
                u16(out, v);
            }
        }
        // Each frame is a part-count byte followed by its parts: module, x and y as 16-bit values
        // and a flag byte. Frame 1 puts module 1 at x 2, and frame 3 carries flag 1.
        int[][][] frames = {{{0, 0, 0, 0}}, {{0, 0, 0, 0}, {1, 2, 0, 0}}, {{1, 0, 0, 0}}, {{0, 0, 0, 1}}};
        u16(out, frames.length);
        for (int[][] frame : frames) {
            u8(out, frame.length);
            for (int[] part : frame) {
                u16(out, part[0]);
                u16(out, part[1]);
                u16(out, part[2]);
                u8(out, part[3]);
            }
        }
        // One animation of 2 frames. Each entry is a frame id (16-bit), a duration (byte), x and y
        // offsets (16-bit) and a flag byte.
        u16(out, 1);
        u8(out, 2);
        int[][] aframes = {{0, 1, 0, 0, 0}, {1, 2, 1, 2, 0}};
        for (int[] a : aframes) {
            u16(out, a[0]);
            u8(out, a[1]);
            u16(out, a[2]);
            u16(out, a[3]);
            u8(out, a[4]);
        }
        return out.toByteArray();
    }

    private static SpriteTemplate loadDirect() {
        SpriteTemplate sprite = new SpriteTemplate();
        // Builds images for palettes 0 and 1 only, then freeData drops the raw bytes, so every
        // later draw works from the built images.
        sprite.load(spriteData(), 0, 3, 1, null);
        sprite.buildImages(0, 0, -1, -1);
        sprite.buildImages(1, 0, -1, -1);
        sprite.freeData();
        return sprite;
    }

    /**
     * Fills with opaque white, so pixels left untouched or drawn transparent read as WHITE.
     */
    private static Image whiteImage(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /**
     * Compares pixels rightward from x as hex strings, with a message that names the pixel, so a
     * mismatch shows both colours and the place.
     */
    private static void assertRow(Image image, int y, int x, int... colours) {
        for (int i = 0; i < colours.length; i++) {
            assertEquals("pixel " + (x + i) + "," + y, Integer.toHexString(colours[i]),
                    Integer.toHexString(pixel(image, x + i, y)));
        }
    }

    /**
     * Only 'A' and 'B' are mapped, to frames 2 and 3; -1 leaves every other character unmapped,
     * the space included.
     */
    private static short[] charMap() {
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['A'] = 2;
        map['B'] = 3;
        return map;
    }

    @Test
    public void readsTables() {
        SpriteTemplate sprite = loadDirect();
        assertEquals(2, sprite.getFrameCount(0));
        assertEquals(1, sprite.getFrameId(0, 1));
        assertEquals(2, sprite.getPartCount(1));
        assertEquals(2, sprite.frameDurations[sprite.animFrameStart[0] + 1]);
        assertEquals(1, sprite.frameOffsetsX[sprite.animFrameStart[0] + 1]);
        assertEquals(2, sprite.frameOffsetsY[sprite.animFrameStart[0] + 1]);
        assertEquals(4, sprite.getFrameWidth(1));
        assertEquals(2, sprite.getFrameHeight(1));
        int[] rect = new int[4];
        // The rect is left, top, right, bottom. At 3,3 the offset 1,2 puts the 4x2 frame at 4..8
        // by 5..7; with flag 1 at x 8, the offset and the width mirror to 3..7.
        sprite.getFrameRect(rect, 0, 1, 3, 3, 0);
        assertArrayEquals(new int[] {4, 5, 8, 7}, rect);
        sprite.getFrameRect(rect, 0, 1, 8, 3, 1);
        assertArrayEquals(new int[] {3, 5, 7, 7}, rect);
        // The part rect is x, y, width, height. With flags 3 both axes flip, so x becomes -(2 + 2)
        // and y becomes -(0 + 2).
        sprite.getPartRect(0, 1, 1, rect, 0);
        assertArrayEquals(new int[] {2, 0, 2, 2}, rect);
        sprite.getPartRect(0, 1, 1, rect, 3);
        assertArrayEquals(new int[] {-4, -2, 2, 2}, rect);
    }

    @Test
    public void drawsAnimationFrames() {
        SpriteTemplate sprite = loadDirect();
        Image image = whiteImage(12, 12);
        Graphics g = image.getGraphics();
        sprite.setPalette(0);
        // aframe 1 at 3,3 with its offset 1,2: the 4x2 frame lands at 4,5
        sprite.drawFrame(g, 0, 1, 3, 3, 0, 0, 0);
        // Row 5 is pixel row 0 (1 2 0 3 gives red, green, transparent, blue) and row 6 is pixel
        // row 1. The white column on each side and row 4 above show that nothing spills over.
        assertRow(image, 5, 3, WHITE, RED, GREEN, WHITE, BLUE, WHITE);
        assertRow(image, 6, 3, WHITE, RED, RED, BLUE, BLUE, WHITE);
        assertRow(image, 4, 4, WHITE, WHITE, WHITE, WHITE);
        // flipped X at 10,8: the offset and the frame mirror about x 10
        sprite.drawFrame(g, 0, 1, 10, 8, 0x1001, 0, 0);
        // The mirrored frame covers x 5..8, so row 0 now reads blue, transparent, green, red.
        assertRow(image, 10, 4, WHITE, BLUE, WHITE, GREEN, RED, WHITE);
        assertRow(image, 11, 4, WHITE, BLUE, BLUE, RED, RED, WHITE);
    }

    @Test
    public void drawsWithPalettesAndFallsBack() {
        SpriteTemplate sprite = loadDirect();
        Image image = whiteImage(8, 8);
        Graphics g = image.getGraphics();
        sprite.setPalette(1);
        // Frame 0 is module 0, whose top row 1 2 gives yellow and green under palette 1.
        sprite.paintFrame(g, 0, 0, 0, 0);
        assertRow(image, 0, 0, YELLOW, GREEN);
        // palette 4 was never built: the first built one is used
        sprite.setPalette(4);
        // flipped Y about y 4: rows 2 and 3, upside down
        sprite.paintFrame(g, 0, 4, 4, 2);
        assertRow(image, 2, 4, RED, RED);
        assertRow(image, 3, 4, RED, GREEN);
    }

    @Test
    public void drawsStrings() {
        SpriteTemplate sprite = loadDirect();
        sprite.setCharMap(charMap());
        assertEquals(2, sprite.getLineHeight());
        assertEquals(1, sprite.getLineSpacing());
        Image image = whiteImage(12, 12);
        Graphics g = image.getGraphics();
        sprite.setPalette(0);
        // 'A' (2 px + 1) at x 1, then 'B' (module 0 mirrored) at x 4
        sprite.drawString(g, "AB", 1, 1, 0);
        assertRow(image, 1, 0, WHITE, WHITE, BLUE, WHITE, GREEN, RED, WHITE);
        assertRow(image, 2, 0, WHITE, BLUE, BLUE, WHITE, RED, RED, WHITE);
        // RIGHT|BOTTOM at 11,11: 6 px wide, 2 high, so it starts at 5,9
        sprite.drawString(g, "AB", 11, 11, Graphics.RIGHT | Graphics.BOTTOM);
        assertRow(image, 9, 4, WHITE, WHITE, BLUE, WHITE, GREEN, RED);
        assertRow(image, 10, 4, WHITE, BLUE, BLUE, WHITE, RED, RED);
        // "\1" switches to palette 1
        sprite.drawString(g, "\\1B", 8, 4, 0);
        assertRow(image, 4, 8, GREEN, YELLOW);
    }

    @Test
    public void wrapsAndDrawsLines() {
        SpriteTemplate sprite = loadDirect();
        sprite.setCharMap(charMap());
        // A and B advance 3, the unmapped space half the line height (1): "AB " fits in 7
        short[] lines = sprite.wrapText("AB AB", 7);
        assertEquals(2, lines[0]);
        assertEquals(6, lines[2]);
        assertEquals(0, lines[3]);
        assertEquals(2, lines[4]);
        assertEquals(3, lines[5]);
        assertEquals(5, lines[6]);
        // Each newline forces a break, so three lines come out even with 100 px to spare.
        assertEquals(3, sprite.wrapText("A\nB\nA", 100)[0]);
        Image image = whiteImage(10, 10);
        Graphics g = image.getGraphics();
        sprite.setPalette(0);
        // The first line, "AB", is drawn at 0,0: A's transparent and blue columns, one spacing
        // column, then the mirrored B's green and red.
        sprite.drawWrapped(g, "AB AB", lines, 0, 0, 1, -1, 0);
        assertRow(image, 0, 0, WHITE, BLUE, WHITE, GREEN, RED);
        // The second line starts at y 3 + 3, the line height of 2 plus the spacing of 1.
        sprite.drawText(g, "B\nA", 0, 3, 0);
        assertRow(image, 3, 0, GREEN, RED);
        assertRow(image, 6, 0, WHITE, BLUE);
    }

    @Test
    public void loadsThroughThePackReader() throws Exception {
        byte[] payload = spriteData();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The header is three 16-bit values and two 32-bit offsets, 14 bytes in all. The single
        // entry starts at 14 and ends after one 0 byte plus the payload.
        u16(pack, 1);
        u16(pack, 1);
        u16(pack, 0);
        u32(pack, 14);
        u32(pack, 14 + 1 + payload.length);
        u8(pack, 0);
        pack.write(payload, 0, payload.length);
        // Writes the pack at the root of the test classes, so the name "/SpriteTemplateTest.pack"
        // passed to openPack points at it. The finally block deletes the file even if loading
        // fails.
        File root = new File(SpriteTemplateTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, "SpriteTemplateTest.pack");
        FileOutputStream out = new FileOutputStream(file);
        out.write(pack.toByteArray());
        out.close();
        SpriteTemplate sprite;
        try {
            // The pack functions are private statics, so they are reached through reflection and
            // invoked with a null receiver.
            Method openPack = GameScreen.class.getDeclaredMethod("openPack", String.class);
            Method loadSprite = GameScreen.class.getDeclaredMethod("loadSprite", int.class, int.class, boolean.class,
                    boolean.class);
            Method closePack = GameScreen.class.getDeclaredMethod("closePack");
            openPack.setAccessible(true);
            loadSprite.setAccessible(true);
            closePack.setAccessible(true);
            openPack.invoke(null, "/SpriteTemplateTest.pack");
            // flags 2: only palette 1 is built
            sprite = (SpriteTemplate) loadSprite.invoke(null, 0, 2, true, true);
            closePack.invoke(null);
        } finally {
            file.delete();
        }
        Image image = whiteImage(12, 12);
        // Palette 0 was never built, so drawing falls back to palette 1 and red indices come out
        // yellow: row 5 reads 1 2 0 3 as yellow, green, white, blue.
        sprite.setPalette(0);
        sprite.drawFrame(image.getGraphics(), 0, 1, 3, 3, 0, 0, 0);
        assertRow(image, 5, 4, YELLOW, GREEN, WHITE, BLUE);
        assertRow(image, 6, 4, YELLOW, YELLOW, BLUE, BLUE);
    }
}
