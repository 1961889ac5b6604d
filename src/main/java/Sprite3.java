/*
 * Draws touchable square items, each holding its centre, a size looked up by kind, visibility, key
 * code, index and owner. The first object built loads one image per kind into a static array that
 * all objects share. paint draws the first frame of that image, or the second frame when the owner
 * is a SpriteGroup whose selection equals this index. contains tests the same centred box that
 * paint fills. kind must be from 1 to sizes.length.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite3 {
    /**
     * Row kind - 1 holds the frame width and height. Frames sit side by side, so the highlighted
     * frame starts at x 42.
     */
    static int[][] sizes = { { 42, 42 }, { 42, 42 }, { 42, 42 }, { 42, 42 } };
    protected int x = 0;
    protected int y = 0;
    protected int width = 0;
    protected int height = 0;
    protected int transform = 0;
    protected int index = -1;
    protected boolean visible = true;
    protected static Image[] images = null;
    protected int kind = 0;
    public int keyCode = -1;
    protected Object owner = null;
    private static Sprite3 instance = new Sprite3();
    private static boolean imagesLoaded = false;

    private static void loadImages() {
        try {
            images = new Image[sizes.length];
            for (int i = 0; i < images.length; i = i + 1) {
                // A failure here releases the images, so the next construction tries to load them
                // again.
                images[i] = Image.createImage(instance.getClass().getResourceAsStream(new StringBuffer().append("tsub").append(i + 1).toString()));
            }
            imagesLoaded = true;
        } catch (Exception ex) {
            releaseImages();
            ex.printStackTrace();
        }
    }

    public static void releaseImages() {
        images = null;
        imagesLoaded = false;
    }

    private Sprite3() {
    }

    public Sprite3(int x, int y, boolean visible, int kind, int keyCode, int index, Object owner, int transform) {
        this.x = x;
        this.y = y;
        // A kind outside 1 to sizes.length throws here.
        this.width = sizes[kind - 1][0];
        this.height = sizes[kind - 1][1];
        this.visible = visible;
        this.kind = kind;
        this.keyCode = keyCode;
        this.index = index;
        this.owner = owner;
        this.transform = transform;
        if (!imagesLoaded) {
            loadImages();
        }
    }

    public final void paint(Graphics g) {
        if (g == null) {
            return;
        }
        // After releaseImages, nothing is drawn until a new object reloads the images.
        if (!visible || images == null || images.length <= 0) {
            return;
        }
        // The selected item is drawn from the second frame of its image.
        if (owner instanceof SpriteGroup && index == SpriteGroup.getSelected()) {
            // index already carries SpriteGroup's offset of 500, so item 0 is highlighted while
            // selected is 500.
            g.drawRegion(images[kind - 1], sizes[kind - 1][0], 0, sizes[kind - 1][0], sizes[kind - 1][1], transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // The frame is centred on x, y, matching the centred hit area in contains.
        g.drawRegion(images[kind - 1], 0, 0, sizes[kind - 1][0], sizes[kind - 1][1], transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final boolean contains(int x, int y) {
        if (!visible) {
            return false;
        }
        // Integer halving gives 42 / 2 = 21, so a sprite at x 100 accepts touches from 80 to 120.
        // An invisible sprite never matches.
        return x > this.x - width / 2 && x < this.x + width / 2 && y > this.y - height / 2 && y < this.y + height / 2;
    }
}
