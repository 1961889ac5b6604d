/*
 * Provides an on-screen key pad that turns touches into key presses and releases on the GameScreen
 * listener. show stores the pad's centre and stage, and loads the images for all stages the first
 * time. handlePointer tests the touch against buttonBounds, and changeSelection releases the old
 * key and presses the new one through keyCodes. paint draws the base image, the pressed frame of
 * the selected button, and an optional overlay. All state is static and shared, and handlePointer
 * needs an earlier show with a stage from 1 to stageLayouts.length, because stage - 1 indexes
 * stageLayouts.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyOverlay {
    /**
     * Each row is one stage. Column 0 is how many buttons are tested, and toKeyIndex and
     * getPressedAnchor accept only 8 or 4. Column 3 is the side of each square pressed frame, and
     * a nonzero column 4 makes loadImages fetch an overlay. Columns 1 and 2 are not read here.
     */
    static int[][] stageLayouts = {
        {8, 10, 45, 45, 1}
    };

    /**
     * This array is indexed through toKeyIndex, not by button number: button 0 maps to entry 7 and
     * so sends KEY_NUM3, while button 1 sends KEY_NUM2.
     */
    public static int[] keyCodes = {
        Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
        Canvas.KEY_NUM6, Canvas.KEY_NUM3
    };

    private static int originX = 0;
    private static int originY = 0;
    private static int stage = 0;
    private static Image[] normalImages = null;
    private static Image[] pressedImages = null;
    private static Image[] overlayImages = null;
    private static SoftKeyOverlay instance = new SoftKeyOverlay();
    private static GameScreen listener = null;
    // Selected button index offset by 400, or -1 when nothing is selected.
    public static int selected = -1;
    private static boolean imagesLoaded = false;

    /**
     * Each row is left, top, width and height in screen pixels. These are fixed positions that do
     * not move with the origin passed to show.
     */
    static int[][] buttonBounds = {
        {66, 201, 56, 50},
        {35, 201, 30, 53},
        {0, 208, 34, 42},
        {0, 255, 47, 30},
        {0, 284, 34, 37},
        {37, 284, 28, 37},
        {65, 284, 39, 37},
        {52, 255, 73, 29}
    };

    private static void loadImages() {
        try {
            normalImages = new Image[stageLayouts.length];
            pressedImages = new Image[stageLayouts.length];
            overlayImages = new Image[stageLayouts.length];
            for (int i = 0; i < normalImages.length; i = i + 1) {
                InputStream in;
                // Each resource name is a prefix plus the stage number counting from 1, so stage 1
                // reads "tsuwbk1". A missing resource makes the load throw, and the catch then
                // calls reset.
                normalImages[i] = Image.createImage(in = instance.getClass().getResourceAsStream(new StringBuffer().append("tsuwbk").append(i + 1).toString()));
                in.close();
                pressedImages[i] = Image.createImage(in = instance.getClass().getResourceAsStream(new StringBuffer().append("tsuwbu").append(i + 1).toString()));
                in.close();
                if (stageLayouts[i][4] == 0) {
                    overlayImages[i] = null;
                } else {
                    overlayImages[i] = Image.createImage(in = instance.getClass().getResourceAsStream(new StringBuffer().append("tsuwfg").append(i + 1).toString()));
                    in.close();
                }
            }
            // This is set only after every stage has loaded, so a failure part way leaves no
            // images cached and the next show tries again.
            imagesLoaded = true;
        } catch (Exception ex) {
            reset();
            ex.printStackTrace();
        }
    }

    /**
     * Clears the origin and the images but leaves stage and selected unchanged, so no key release
     * is sent from here.
     */
    public static void reset() {
        originX = 0;
        originY = 0;
        normalImages = null;
        pressedImages = null;
        overlayImages = null;
        imagesLoaded = false;
    }

    private SoftKeyOverlay() {
    }

    public static void setListener(GameScreen screen) {
        listener = screen;
    }

    public static void show(int x, int y, int newStage) {
        stage = newStage;
        originX = x;
        originY = y;
        if (!imagesLoaded) {
            // On a load failure, reset also zeroes the origin that was just stored above.
            loadImages();
        }
    }

    private static void setSelected(int i) {
        selected = i;
    }

    private static int getSelected() {
        return selected;
    }

    public static void handlePointer(int x, int y) {
        System.out.println(new StringBuffer().append("   ").append(x).append("   ").append(y).toString());
        selectAt(x, y);
    }

    public static void clearSelection() {
        changeSelection(-1);
    }

    /**
     * right and bottom are edges, not sizes, and all four edges are exclusive.
     */
    private static boolean contains(int x, int y, int left, int top, int right, int bottom) {
        return x > left && x < right && y > top && y < bottom;
    }

    private static void selectAt(int x, int y) {
        boolean hasSelection = false;
        // The loop does not stop at a hit, so every matching button calls changeSelection in turn.
        // A touch at (90, 220) lies inside button 0 (66..122 by 201..251), which stores 400 and
        // presses KEY_NUM3.
        for (int i = 0; i < stageLayouts[stage - 1][0]; ++i) {
            if (contains(x, y, buttonBounds[i][0], buttonBounds[i][1], buttonBounds[i][0] + buttonBounds[i][2], buttonBounds[i][1] + buttonBounds[i][3])) {
                System.out.println(new StringBuffer().append(" i ").append(i).toString());
                changeSelection(i);
                hasSelection = true;
            }
        }
        if (!hasSelection) {
            changeSelection(-1);
        }
    }

    /**
     * Releases the key of the current selection, stores the new index plus 400, and then presses
     * its key. Each step is skipped for -1, and values at or above the stage's button count plus
     * 400 are skipped too. Touching the same button again sends a release and then a press. The
     * listener must already be set before any button is hit.
     */
    private static void changeSelection(int newIdx) {
        if (getSelected() != -1 && getSelected() < stageLayouts[stage - 1][0] + 400) {
            listener.keyReleased(keyCodes[toKeyIndex(getSelected() - 400)]);
        }
        setSelected(newIdx == -1 ? newIdx : newIdx + 400);
        if (getSelected() != -1 && getSelected() < stageLayouts[stage - 1][0] + 400) {
            listener.keyPressed(keyCodes[toKeyIndex(getSelected() - 400)]);
        }
    }

    /**
     * With 8 buttons, button i maps to entry i - 1 and button 0 wraps round to 7. With 4 buttons,
     * they map to the even entries 0, 2, 4 and 6. Any other count or index returns -1, which is
     * not a valid keyCodes index.
     */
    private static int toKeyIndex(int idx) {
        if (stageLayouts[stage - 1][0] == 8) {
            switch (idx) {
                case 0: return 7;
                case 1: return 0;
                case 2: return 1;
                case 3: return 2;
                case 4: return 3;
                case 5: return 4;
                case 6: return 5;
                case 7: return 6;
            }
            return -1;
        }
        if (stageLayouts[stage - 1][0] == 4) {
            switch (idx) {
                case 0: return 0;
                case 1: return 2;
                case 2: return 4;
                case 3: return 6;
            }
        }
        return -1;
    }

    public static void paint(Graphics g) {
        if (normalImages != null && normalImages[stage - 1] != null) {
            // The base image is centred on the origin.
            g.drawImage(normalImages[stage - 1], originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (pressedImages != null && pressedImages[stage - 1] != null && getSelected() > -1) {
            // The pressed image is a strip of square frames laid side by side. For stage 1 the
            // side is 45, so button 2 (selected 402) reads the 45 by 45 region starting at x 90.
            g.drawRegion(pressedImages[stage - 1], stageLayouts[stage - 1][3] * (getSelected() - 400), 0, stageLayouts[stage - 1][3], stageLayouts[stage - 1][3], 0, originX, originY, getPressedAnchor(getSelected() - 400));
        }
        if (overlayImages != null && overlayImages[stage - 1] != null) {
            g.drawImage(overlayImages[stage - 1], originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Anchor used to draw the pressed region of the given button.
    private static int getPressedAnchor(int keyIdx) {
        // A button-count or index with no matching case returns 0.
        if (stageLayouts[stage - 1][0] == 8) {
            switch (keyIdx) {
                case 0: return Graphics.BOTTOM | Graphics.LEFT;
                case 1: return Graphics.BOTTOM | Graphics.HCENTER;
                case 2: return Graphics.BOTTOM | Graphics.RIGHT;
                case 3: return Graphics.VCENTER | Graphics.RIGHT;
                case 4: return Graphics.TOP | Graphics.RIGHT;
                case 5: return Graphics.TOP | Graphics.HCENTER;
                case 6: return Graphics.TOP | Graphics.LEFT;
                case 7: return Graphics.VCENTER | Graphics.LEFT;
            }
        } else if (stageLayouts[stage - 1][0] == 4) {
            switch (keyIdx) {
                case 0: return Graphics.BOTTOM | Graphics.HCENTER;
                case 1: return Graphics.VCENTER | Graphics.RIGHT;
                case 2: return Graphics.TOP | Graphics.HCENTER;
                case 3: return Graphics.VCENTER | Graphics.LEFT;
            }
        }
        return 0;
    }
}
