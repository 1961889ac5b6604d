/*
 * Keeps a static, growable list of touch buttons and turns screen touches into key press and
 * release calls on a GameCanvas listener. Each added button is passed 500 plus its array index,
 * and the selection is stored with the same offset. handlePress hit-tests the buttons in order,
 * and updateSelection releases the old key before pressing the new one. setListener must be called
 * before a touch lands on a button, because listener is used without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class ButtonGroup {
	private static TouchButton[] buttons = null;
	private static ButtonGroup instance = new ButtonGroup();
	private static GameCanvas listener = null;
	public static int selected = -1;

	private ButtonGroup() {}

	public static void setListener(GameCanvas l) {
		listener = l;
	}

	private static void setSelected(int i) {
		selected = i;
	}

	public static int getSelected() {
		return selected;
	}

	public static void addButton(int x, int y, boolean visible, int width,
			int height) {
		insertButton(x, y, visible, width, height, 0);
	}

	private static void insertButton(int x, int y, boolean visible, int width,
			int height, int imgIndex) {
		TouchButton[] grown = null;

		if (buttons == null) {
			grown = new TouchButton[1];
		} else {
			grown = new TouchButton[buttons.length + 1];
			for (int i = 0; i < buttons.length; i++) {
				grown[i] = buttons[i];
			}
		}
		buttons = grown;
		// After buttons is reassigned, length - 1 is the new empty slot, so the third button added
		// is passed 502.
		buttons[buttons.length - 1] = (new TouchButton(x, y, visible, width, height, 500 + buttons.length - 1, instance, imgIndex));
	}

	public static void clearButtons() {
		// Clearing first releases any held key while the array still exists to look up its
		// keyCode.
		clearSelection();
		buttons = null;
	}

	public static void paintButtons(Graphics g) {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].paint(g);
			}
		}
	}

	public static void handlePress(int x, int y) {
		findPressed(x, y);
	}

	public static void clearSelection() {
		updateSelection(-1);
	}

	private static void findPressed(int x, int y) {
		boolean found = false;
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].contains(x, y)) {
					updateSelection(i);
					found = true;
					// The first matching button wins, so where buttons overlap the earlier-added
					// one takes the touch.
					break;
				}
			}
		}
		if (!found) {
			updateSelection(-1);
		}
	}

	// selection values are stored offset by 500
	private static void updateSelection(int i) {
		if (getSelected() != -1 && buttons != null) {
			// Subtracting the offset recovers the array index, so a stored 502 releases button 2's
			// keyCode.
			listener.keyReleased(buttons[getSelected() - 500].keyCode);
		}
		setSelected(i == -1 ? i : i + 500);
		if (getSelected() != -1 && buttons != null) {
			listener.keyPressed(buttons[getSelected() - 500].keyCode);
		}
	}
}
