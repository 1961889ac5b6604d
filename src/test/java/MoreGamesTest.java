import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The "more games" item on a game whose JAD gives the Portal stand-in a link (a game of its own,
 * as MenuTest's has none: there the main menu is 32, without the item). Uses MenuTest's helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        File jad = File.createTempFile("portal", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Version: 1.0.0\nPortal-URL: http://localhost/more-games\n");
        writer.close();
        GameHarness.start(jad.getPath());
    }

    @Test(timeout = 60000)
    public void a_mainMenuShowsTheItemWithItsNewMark() throws Exception {
        GameHarness.press(-7);
        GameHarness.press('5');
        assertEquals(2, MenuTest.get("menuId"));
        int row = ((int[][]) MenuTest.field("menus"))[2][4] + 1;
        assertEquals(31, ((int[][]) MenuTest.field("menuItems"))[row][0]);
        assertNotNull(MenuTest.field("newIcon"));
        assertFalse(((Boolean) MenuTest.field("portalOpened")).booleanValue());
    }

    @Test(timeout = 60000)
    public void b_openingTheLinkDropsTheMarkForGood() throws Exception {
        MenuTest.choose(1);
        assertEquals(34, MenuTest.get("menuId"));
        assertEquals(1, Portal.getState());
        assertEquals(1, MenuTest.record()[0]);
        // any key leaves the portal screen, back on the item
        GameHarness.press('5');
        assertEquals(2, MenuTest.get("menuId"));
        assertEquals(1, MenuTest.item());
        // a new start (its fields fresh) reads the mark as gone
        Field opened = GameScreen.class.getDeclaredField("portalOpened");
        opened.setAccessible(true);
        opened.setBoolean(null, false);
        MenuTest.call("loadRecord");
        assertTrue(opened.getBoolean(null));
    }
}
