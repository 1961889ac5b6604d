/*
 * Static front for the touch controls: it forwards setup, update, painting and touches to
 * TouchControls, and button resets to TouchButton. Painting and touch events are dropped while
 * enabled is false; setup, reset and update calls pass through either way.
 */
import javax.microedition.lcdui.Graphics;

public final class InputRouter {
	private static boolean enabled = false;

	private InputRouter() {}

	public static void setEnabled(boolean e) {
		enabled = e;
	}

	public static void attach(GameCanvas listener) {
		// A null listener is ignored and the previous one is kept.
		if (listener != null) {
			TouchControls.setListener(listener);
		}
	}

	public static void showScreen(int x, int y, int screenIndex) {
		TouchControls.showPad(x, y, screenIndex);
	}

	public static void reset() {
		TouchControls.reset();
	}

	public static void addItem(int x, int y, boolean enabled, int width,
			int height) {
		TouchControls.addButton(x, y, enabled, width, height);
	}

	public static void update() {
		TouchControls.update();
	}

	public static void resetButtons() {
		TouchButton.resetAll();
	}

	public static void paint(Graphics g) {
		if (enabled) {
			TouchControls.paint(g);
		}
	}

	/**
	 * Takes touch coordinates and forwards them as a pointer press.
	 */
	public static void keyPressed(int x, int y) {
		if (enabled) {
			TouchControls.pointerPressed(x, y);
		}
	}

	public static void keyReleased(int x, int y) {
		if (enabled) {
			TouchControls.pointerReleased(x, y);
		}
	}
}
