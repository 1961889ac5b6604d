import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the "more games" link in the menus, which on handsets went to the maker's portal,
 * an ad service. This plain version is enabled only when the MIDlet has a Portal-URL property (in
 * its JAD or manifest); opening it hands that URL to the platform with platformRequest. Its screen
 * shows the title on a plain background, and any key leaves it. It keeps the state and painting
 * calls GameScreen makes.
 */
public final class Portal {
    private static MIDlet midlet;
    private static String url;
    private static String title;
    private static int width;
    private static int height;
    // 0 link not opened yet, 1 opened
    private static int state;

    private Portal() {}

    public static void init(MIDlet owner, Object canvas, int screenWidth, int screenHeight) {
        midlet = owner;
        width = screenWidth;
        height = screenHeight;
        url = owner != null ? owner.getAppProperty("Portal-URL") : null;
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
    }

    public static boolean isEnabled() {
        return url != null;
    }

    /**
     * 0 until the link has been opened, then 1.
     */
    public static int getState() {
        return state;
    }

    public static void open(String screenTitle, int unused) {
        title = screenTitle;
        if (url == null) {
            return;
        }
        try {
            midlet.platformRequest(url);
            state = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any key leaves the portal screen.
     */
    public static boolean handleKey(int key) {
        return key != 0;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        if (title != null) {
            g.drawString(title, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
