import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp also runs on every resume, so the canvas is built and initialised once and only resumed
 * afterwards.
 */
public final class GloftSOUN extends MIDlet {
	static GameCanvas screen = null;

	public static GloftSOUN instance;

	public GloftSOUN() {
		instance = this;
	}

	public final void startApp() {
		if (screen == null) {
			screen = new GameCanvas(this, Display.getDisplay(this));
			((BaseCanvas) screen).init();
		}
		((BaseCanvas) screen).resume();
	}

	public final void pauseApp() {
		BaseCanvas.pause();
	}

	public final void destroyApp(boolean unconditional) {
		if (screen != null)
			BaseCanvas.shutdown();
	}
}
