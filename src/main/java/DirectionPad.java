/*
 * Draws an on-screen direction pad and turns touches on its slots into numeric keypad presses on a
 * GameCanvas listener. showAt sets the 1-based stage and origin and loads images on first use;
 * selectAt hit-tests against slotBounds, and updateSelection releases the previous key before
 * pressing the new one. showAt must run before any touch or paint, since stage starts at 0 and
 * every lookup uses stage - 1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectionPad {
	/**
	 * Each row is one stage: column 0 is the slot count, column 3 the side of one square highlight
	 * cell, and a nonzero column 4 loads an overlay image.
	 */
	static int[][] slotSizes = {{ 8, 25, 60, 71, 0 }};
	/**
	 * On a phone keypad these run up, up-left, left, down-left, down, down-right, right, up-right.
	 */
	public static int[] keyCodes = { Canvas.KEY_NUM2, Canvas.KEY_NUM1,
			Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
			Canvas.KEY_NUM6, Canvas.KEY_NUM3 };
	private static int originX = 0;
	private static int originY = 0;
	private static int stage = 0;
	private static Image[] frontImages = null;
	private static Image[] regionImages = null;
	private static Image[] overlayImages = null;
	private static DirectionPad instance = new DirectionPad();
	private static GameCanvas listener = null;
	public static int selected = -1;
	private static boolean loaded = false;

	private static void loadImages() {
		try {
			frontImages = new Image[slotSizes.length];
			regionImages = new Image[slotSizes.length];
			overlayImages = new Image[slotSizes.length];
			for (int i = 0; i < frontImages.length; i++) {
				InputStream in;
				frontImages[i] = Image.createImage(in = instance.getClass()
						.getResourceAsStream("tsuwbk" + (i + 1)));
				in.close();
				regionImages[i] = Image.createImage(in = instance.getClass()
						.getResourceAsStream("tsuwbu" + (i + 1)));
				in.close();
				// A zero in column 4 leaves the overlay null, so paint skips it.
				if (slotSizes[i][4] == 0) {
					overlayImages[i] = null;
				} else {
					overlayImages[i] = Image.createImage(in = instance.getClass()
							.getResourceAsStream("tsuwfg" + (i + 1)));
					in.close();
				}
			}
			loaded = true;
		} catch (Exception e) {
			// Any load failure clears all images and leaves loaded false, so the next showAt tries
			// the load again.
			DirectionPad.reset();
			e.printStackTrace();
		}
	}

	public static void reset() {
		originX = 0;
		originY = 0;
		frontImages = null;
		regionImages = null;
		overlayImages = null;
		loaded = false;
	}

	private DirectionPad() {}

	public static void setListener(GameCanvas l) {
		listener = l;
	}

	public static void showAt(int x, int y, int dp) {
		stage = dp;
		originX = x;
		originY = y;
		// Images are loaded once and kept across later showAt calls until reset.
		if (!loaded) {
			loadImages();
		}
	}

	private static void setSelected(int i) {
		selected = i;
	}

	private static int getSelected() {
		return selected;
	}

	public static void pressAt(int x, int y) {
		System.out.println("   " + x + "   " + y);
		selectAt(x, y);
	}

	public static void clearSelection() {
		updateSelection(-1);
	}

	private static boolean hitTest(int x, int y, int x0, int y0, int x1, int y1) {
		// The comparisons are strict, so a touch exactly on a slot's edge misses it.
		if (x > x0 && x < x1 && y > y0 && y < y1) {
			return true;
		}
		return false;
	}

	private static void selectAt(int x, int y) {
		boolean found = false;
		// There is no break, so each matching slot fires a release and press in turn and the last
		// match stays selected.
		for (int i = 0; i < slotSizes[stage - 1][0]; i++) {
			// slotBounds rows are x, y, width, height in screen pixels, compared directly with the
			// touch point and not shifted by originX or originY.
			if (hitTest(x, y, slotBounds[i][0], slotBounds[i][1],
					slotBounds[i][0] + slotBounds[i][2], slotBounds[i][1]
							+ slotBounds[i][3])) {
				System.out.println(" i "+ i);
				updateSelection(i);
				found = true;  
			}
		}
		if (!found) {
			updateSelection(-1);
		}
	}

	// selection values are stored offset by 300
	private static void updateSelection(int i) {
		if (getSelected() != -1
				&& getSelected() < slotSizes[stage - 1][0] + 300) {
			listener.keyReleased(keyCodes[mapKeyIndex(getSelected() - 300)]);
		}

		setSelected(i == -1 ? i : i + 300);

		if (getSelected() != -1
				&& getSelected() < slotSizes[stage - 1][0] + 300) {
			listener.keyPressed(keyCodes[mapKeyIndex(getSelected() - 300)]);
		}
	}

	// maps a slot to its index in keyCodes
	private static int mapKeyIndex(int selected) {
		// With 8 slots, slot 0 maps to index 7 (KEY_NUM3) and every other slot i to i - 1, so slot
		// 3 gives index 2, KEY_NUM4. With 4 slots, the even indexes are used: up, left, down,
		// right.
		if (slotSizes[stage - 1][0] == 8) {

			switch (selected) {
			case 0:
				return 7;
			case 1:
				return 0;
			case 2:
				return 1;
			case 3:
				return 2;

			case 4:
				return 3;
			case 5:
				return 4;
			case 6:
				return 5;
			case 7:
				return 6;
			}
		} else if (slotSizes[stage - 1][0] == 4) {
			switch (selected) {
			case 0:
				return 0;
			case 1:
				return 2;
			case 2:
				return 4;
			case 3:
				return 6;
			}
		}
		return -1;
	}

	public static void paint(Graphics g) {
		// Anchor 3 is HCENTER | VCENTER, so the pad image is centred on the origin.
		if (frontImages != null && frontImages[stage - 1] != null) {
			g.drawImage(frontImages[stage - 1], originX, originY, 3);
		}
		if (regionImages != null && regionImages[stage - 1] != null
				&& getSelected() > -1) {
			// The source cell is a square of side column 3, starting at x = side times slot, so
			// slot 2 with side 71 reads from x 142.
			g.drawRegion(regionImages[stage - 1], slotSizes[stage - 1][3]
							* (getSelected() - 300), 0,
					slotSizes[stage - 1][3], slotSizes[stage - 1][3], 0, originX
							, originY
							, regionOffset(getSelected() - 300));  
		}
		// The overlay is drawn last, above the highlight.
		if (overlayImages != null && overlayImages[stage - 1] != null) {
			g.drawImage(overlayImages[stage - 1], originX, originY, 3);
		}
	}

	// anchor used to draw the highlighted slot
	private static int regionOffset(int selected) {
		// Returns Graphics anchor flags that pin one corner or edge of the highlight cell to the
		// pad centre. For example, slot 0 gets 36 (BOTTOM | LEFT), so its cell is drawn up and to
		// the right of the origin.
		if (slotSizes[stage - 1][0] == 8) {
			switch (selected) {
			case 0:
				return 36;
			case 1:
				return 33;
			case 2:
				return 40;
			case 3:
				return 10;
			case 4:
				return 24;
			case 5:
				return 17;
			case 6:
				return 20;
			case 7:
				return 6;
			}
		} else if (slotSizes[stage - 1][0] == 4) {
			switch (selected) {
			case 0:
				return 33;
			case 1:
				return 10;
			case 2:
				return 17;
			case 3:
				return 6;
			}
		}
		return 0;
	}
	static int[][] slotBounds = {  // 方向箭头的 位置
		{  90, 97, 48, 47 },
		{  48, 87, 43, 48 }, 
		{  0,  97,  48,  47 },
		{  0, 144,  66,  45 },
		{  0,  190,  48,  40 },
		{  49, 190, 39, 48 }, 
		{  90, 190,  50, 40 },
		{  68, 144, 70, 45 } };
}
