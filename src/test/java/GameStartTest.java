import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts GloftSOUN headless and waits until the canvas has gone through the splash and the menu
 * loading into the menu state (99), where the main menu is shown.
 */
public class GameStartTest {
    @Test(timeout = 120000)
    public void startsAndReachesTheMainMenu() throws Exception {
        GameHarness.start();
        assertEquals(GameHarness.MENU_STATE, GameScreen.state);
    }
}
