/*
 * MIDlet entry point: builds the single GameScreen on the first startApp, starts its loop, and
 * passes pause, resume and destroy on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSOUN extends MIDlet {
	static GameScreen screen = null;

	public static GloftSOUN instance;

	public GloftSOUN() {
		instance = this;
	}

	public final void startApp() {
		if (screen == null) {
			screen = new GameScreen(this, Display.getDisplay(this));
			screen.startLoop();
		}
		// This runs on every start, including the first, right after the loop begins.
		screen.resumeGame();
	}

	public final void pauseApp() {
		screen.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (screen != null)
			GameScreen.quit();
	}
}
