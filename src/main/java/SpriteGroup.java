/*
 * Keeps a growing static list of Sprite3 items and one selection, turning touches into key presses
 * and releases on the GameScreen listener. addItem appends an item whose index is 500 plus its
 * position. handlePointer selects the first item that contains the point, and clearSelection or
 * clear releases the held key. Sprite3.paint reads getSelected to draw the highlighted frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {
    private static Sprite3[] items = null;
    private static SpriteGroup instance = new SpriteGroup();
    private static GameScreen listener = null;
    // Selected item index offset by 500, or -1 when nothing is selected.
    public static int selected = -1;

    private SpriteGroup() {
    }

    public static void setListener(GameScreen screen) {
        listener = screen;
    }

    private static void setSelected(int i) {
        selected = i;
    }

    public static int getSelected() {
        return selected;
    }

    public static void addItem(int x, int y, boolean active, int elementTypeId, int keyCode) {
        appendItem(x, y, active, elementTypeId, keyCode, 0);
    }

    /**
     * Each append copies the list into an array one longer. The new item's index is 500 plus its
     * position, so the third item gets 502.
     */
    private static void appendItem(int x, int y, boolean active, int elementTypeId, int keyCode, int transform) {
        if (items == null) {
            items = new Sprite3[1];
            items[items.length - 1] = new Sprite3(x, y, active, elementTypeId, keyCode, 500 + items.length - 1, instance, transform);
            return;
        }
        Sprite3[] grown = new Sprite3[items.length + 1];
        for (int i = 0; i < items.length; ++i) {
            grown[i] = items[i];
        }
        items = grown;
        items[items.length - 1] = new Sprite3(x, y, active, elementTypeId, keyCode, 500 + items.length - 1, instance, transform);
    }

    /**
     * The held item's key is released and the selection reset before the items go.
     */
    public static void clear() {
        clearSelection();
        items = null;
    }

    public static void handlePointer(int x, int y) {
        selectAt(x, y);
    }

    public static void clearSelection() {
        changeSelection(-1);
    }

    private static void selectAt(int x, int y) {
        boolean hasSelection = false;
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                // The first match in insertion order wins, while paint draws later items on top.
                if (!items[i].contains(x, y)) continue;
                changeSelection(i);
                hasSelection = true;
                break;
            }
        }
        if (!hasSelection) {
            changeSelection(-1);
        }
    }

    /**
     * Releases the old item's key, stores the new position plus 500, and presses the new key.
     * Touching the same item again sends a release and then a press. The listener must be set
     * before any item is hit.
     */
    private static void changeSelection(int newIdx) {
        if (getSelected() != -1 && items != null) {
            listener.keyReleased(items[getSelected() - 500].keyCode);
        }
        setSelected(newIdx == -1 ? newIdx : newIdx + 500);
        if (getSelected() != -1 && items != null) {
            listener.keyPressed(items[getSelected() - 500].keyCode);
        }
    }

    public static void paint(Graphics g) {
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                items[i].paint(g);
            }
        }
    }
}
