import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Touches the on-screen controls as the device would (pointerPressed, then pointerReleased): a pad
 * cell moves the menu selection, and a button presses its key in play.
 */
public class TouchTest {
    private static int read(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void tap(GameScreen screen, int x, int y) throws InterruptedException {
        screen.pointerPressed(x, y);
        Thread.sleep(250L);
        screen.pointerReleased(x, y);
        Thread.sleep(250L);
    }

    @Test(timeout = 240000)
    public void padCellMovesTheMenuAndButtonPausesPlay() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.press(53);
        GameHarness.press(53);
        Thread.sleep(1000L);
        int first = read("menuItem");
        // The pad's cells below and above its centre (50, 270) carry '8' and '2'.
        tap(screen, 50, 300);
        assertEquals(first + 1, read("menuItem"));
        tap(screen, 50, 230);
        assertEquals(first, read("menuItem"));
        // The '5' button starts a new game; the button under the left soft key label pauses it.
        tap(screen, 183, 261);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 90000L));
        Thread.sleep(1000L);
        tap(screen, 21, 150);
        assertEquals(GameHarness.MENU_STATE, GameScreen.state);
        assertEquals(7, read("menuId"));
        // Controls cleared and laid out anew while a button is held: its key is let go, and the
        // next touch does not look for it in the shorter list.
        screen.pointerPressed(183, 261);
        UiFacade.clearItems();
        UiFacade.addItem(21, 150, true, 1, -6);
        assertEquals(-1, SpriteGroup.getSelected());
        screen.pointerPressed(50, 50);
    }
}
