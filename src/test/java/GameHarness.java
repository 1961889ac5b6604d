/**
 * Starts GloftSOUN in MicroEmulator without a window, in this JVM (each test class runs in a JVM of
 * its own, see pom.xml), and drives the real canvas: keys go through GameScreen.keyPressed and
 * keyReleased as the device would send them.
 */
final class GameHarness {
    static final int MENU_STATE = 99;
    static final int PLAY_STATE = 13;

    private GameHarness() {
    }

    /** Starts the MIDlet once and waits for the main menu; returns the canvas. */
    static synchronized GameScreen start() throws InterruptedException {
        if (GloftSOUN.screen == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GloftSOUN"});
                }
            }, "emulator");
            emulator.setDaemon(true);
            emulator.start();
        }
        waitForState(MENU_STATE, 90000L);
        return GloftSOUN.screen;
    }

    /** As start(), with the MIDlet's application properties (JAD attributes) read from a file. */
    static synchronized GameScreen start(final String propertiesJad) throws InterruptedException {
        if (GloftSOUN.screen == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", propertiesJad, "GloftSOUN"});
                }
            }, "emulator");
            emulator.setDaemon(true);
            emulator.start();
        }
        waitForState(MENU_STATE, 90000L);
        return GloftSOUN.screen;
    }

    /** Waits until GameScreen.state is the given state; returns whether it got there. */
    static boolean waitForState(int state, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (GameScreen.state != state && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        return GameScreen.state == state;
    }

    /** Presses and releases a key, leaving the game loop a few frames for each. */
    static void press(int keyCode) throws InterruptedException {
        GloftSOUN.screen.keyPressed(keyCode);
        Thread.sleep(250L);
        GloftSOUN.screen.keyReleased(keyCode);
        Thread.sleep(250L);
    }
}
