import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts GloftSOUN in MicroEmulator without a window, in this JVM, and waits until the canvas has
 * gone through the splash and the menu loading into the menu state (99), where the main menu is
 * shown. The splash alone takes 15 s. It needs the resource packs under src/main/resources.
 */
public class GameStartTest {
    private static final int MENU_STATE = 99;

    @Test(timeout = 120000)
    public void startsAndReachesTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GloftSOUN"});
            }
        }, "emulator");
        emulator.setDaemon(true);
        emulator.start();
        long deadline = System.currentTimeMillis() + 90000L;
        while (GameScreen.state != MENU_STATE && System.currentTimeMillis() < deadline) {
            Thread.sleep(200L);
        }
        assertEquals(MENU_STATE, GameScreen.state);
    }
}
