/*
 * Guards the UI behind an enabled flag that starts false. paint, handlePointer and handleRelease
 * reach UiDispatcher only while the flag is on. Setup calls pass through at all times: the
 * listener, show, reset, the item calls and the image release. setListener ignores null and keeps
 * any listener already set.
 */
import javax.microedition.lcdui.Graphics;

public final class UiFacade {
    private static boolean enabled = false;

    private UiFacade() {
    }

    /**
     * Turning the flag off does not clear selections, and releases are ignored while it is off, so
     * a held key stays pressed until a release arrives with the flag on.
     */
    public static void setEnabled(boolean active) {
        enabled = active;
    }

    public static void setListener(GameScreen screen) {
        if (screen != null) {
            UiDispatcher.setListener(screen);
        }
    }

    public static void show(int x, int y, int stage) {
        UiDispatcher.show(x, y, stage);
    }

    public static void reset() {
        UiDispatcher.reset();
    }

    public static void addItem(int x, int y, boolean active, int elementTypeId, int keyCode) {
        UiDispatcher.addItem(x, y, active, elementTypeId, keyCode);
    }

    /**
     * Removes every item, releasing the selected one's key.
     */
    public static void clearItems() {
        UiDispatcher.clearItems();
    }

    /**
     * Drops only the shared Sprite3 images, so existing items draw nothing until the next addItem
     * reloads them.
     */
    public static void releaseImages() {
        Sprite3.releaseImages();
    }

    public static void paint(Graphics g) {
        if (enabled) {
            UiDispatcher.paint(g);
        }
    }

    public static void handlePointer(int x, int y) {
        if (enabled) {
            UiDispatcher.handlePointer(x, y);
        }
    }

    public static void handleRelease(int x, int y) {
        if (enabled) {
            UiDispatcher.handleRelease(x, y);
        }
    }
}
