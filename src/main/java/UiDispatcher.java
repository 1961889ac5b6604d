/*
 * Sends each call on to SoftKeyOverlay, SpriteGroup or both, so both share one listener and see
 * the same touches. A touch goes to the overlay first and then to the items, so both can hold a
 * selection at once, and a release clears both.
 */
import javax.microedition.lcdui.Graphics;

public final class UiDispatcher {
    private UiDispatcher() {
    }

    public static void setListener(GameScreen screen) {
        SpriteGroup.setListener(screen);
        SoftKeyOverlay.setListener(screen);
    }

    public static void show(int x, int y, int stage) {
        SoftKeyOverlay.show(x, y, stage);
    }

    /**
     * Affects only the overlay; the items and the Sprite3 images stay.
     */
    public static void reset() {
        SoftKeyOverlay.reset();
    }

    public static void addItem(int x, int y, boolean active, int elementTypeId, int keyCode) {
        SpriteGroup.addItem(x, y, active, elementTypeId, keyCode);
    }

    public static void clearItems() {
        SpriteGroup.clear();
    }

    public static void handlePointer(int x, int y) {
        SoftKeyOverlay.handlePointer(x, y);
        SpriteGroup.handlePointer(x, y);
    }

    public static void handleRelease(int x, int y) {
        SoftKeyOverlay.clearSelection();
        SpriteGroup.clearSelection();
    }

    public static void paint(Graphics g) {
        // Items are painted first, so the overlay lands on top of them.
        SpriteGroup.paint(g);
        SoftKeyOverlay.paint(g);
    }
}
