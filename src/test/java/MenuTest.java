/*
 * Each step drives the one running game from whatever menu the previous step left it in, so the
 * helpers at the end carry most of the work. toMainMenu backs out with the right soft key until
 * menu 32 or 33, and choose moves down to an item and fires. item, get, field, string and call
 * reach GameScreen's static members by reflection, and record reads record 1 of "sn", whose bytes
 * 5, 6 and 2 the steps check. BossTest reuses these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a player uses them, on one game started headless without the Portal link (so the
 * main menu is 32, or 33 once there is progress): the keys go through the canvas, and the menu
 * state and record store "sn" are read back. The steps run in name order; the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test(timeout = 60000)
    public void a_splashThenMainMenuAndBackOutOfSubMenus() throws Exception {
        // after the splash: "enable sound?" (0); No goes to "press any key" (1), any key to the main menu
        assertEquals(0, get("menuId"));
        GameHarness.press(RIGHT_SOFT);
        assertEquals(1, get("menuId"));
        GameHarness.press('5');
        assertEquals(32, get("menuId"));
        assertFalse(GameScreen.soundEnabled);
        GameHarness.press(DOWN);
        assertEquals(1, item());
        // From item 1, two presses up go to 0 and then wrap to item 4, the last main menu item.
        GameHarness.press(UP);
        GameHarness.press(UP);
        assertEquals(4, item());
        // The '2' key moves up as UP does, here from 4 to 3.
        GameHarness.press('2');
        assertEquals(3, item());
        choose(1);
        assertEquals(14, get("menuId"));
        // Backing out of menu 14 returns to the main menu with the cursor still on the item chosen
        // before, 1.
        GameHarness.press(RIGHT_SOFT);
        assertEquals(32, get("menuId"));
        assertEquals(1, item());
    }

    @Test(timeout = 60000)
    public void b_soundOptionTurnsOnAndOff() throws Exception {
        toMainMenu();
        choose(1);
        assertEquals(14, get("menuId"));
        // In menu 14, FIRE turns sound on and LEFT_SOFT turns it off again.
        GameHarness.press(FIRE);
        assertTrue(GameScreen.soundEnabled);
        GameHarness.press(LEFT_SOFT);
        assertFalse(GameScreen.soundEnabled);
    }

    @Test(timeout = 60000)
    public void c_helpPagesTurnAndGoBack() throws Exception {
        toMainMenu();
        choose(2);
        assertEquals(4, get("menuId"));
        // string upper-cases the text, so textBody is compared with strings 88 and 89; LEFT_SOFT
        // turns between these two pages.
        assertEquals(string(88), field("textBody"));
        GameHarness.press(LEFT_SOFT);
        assertEquals(string(89), field("textBody"));
        GameHarness.press(LEFT_SOFT);
        assertEquals(string(88), field("textBody"));
        GameHarness.press(RIGHT_SOFT);
        assertEquals(32, get("menuId"));
    }

    @Test(timeout = 60000)
    public void d_aboutShowsTheVersionText() throws Exception {
        toMainMenu();
        choose(3);
        assertEquals(5, get("menuId"));
        assertTrue(((String) field("textBody")).startsWith("GAME VERSION "));
        GameHarness.press(RIGHT_SOFT);
        assertEquals(32, get("menuId"));
    }

    @Test(timeout = 60000)
    public void e_typedCheatCodesToggleTheirFlags() throws Exception {
        // '#' ends a code: the first one drops the keys typed so far
        GameHarness.press('#');
        // Typing "99#" toggles cheat 2 and "0#" toggles cheat 0; typing each again turns it off.
        type("99#");
        assertTrue(GameScreen.isCheatOn(2));
        type("0#");
        assertTrue(GameScreen.isCheatOn(0));
        type("99#");
        assertFalse(GameScreen.isCheatOn(2));
        type("0#");
        assertFalse(GameScreen.isCheatOn(0));
    }

    @Test(timeout = 120000)
    public void f_continueOffersTheLevelsSavedInTheRecord() throws Exception {
        // progress as a former run saved it (level 2 of 7 reached), read by the start-up path
        byte[] data = record();
        // Byte 5 becomes level index 1 and byte 6 becomes 2 levels reached; loadRecord then reads
        // them into the game.
        data[5] = 1;
        data[6] = 2;
        RecordStore store = RecordStore.openRecordStore("sn", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        call("loadRecord");
        toMainMenu();
        choose(1);
        // Once there is progress, backing out leads to menu 33, the main menu with Continue.
        GameHarness.press(RIGHT_SOFT);
        assertEquals(33, get("menuId"));
        choose(0);
        assertEquals(13, get("menuId"));
        // level 4 is locked
        while (item() != 3) {
            // Item 3 is the fourth level, past the 2 reached, so FIRE on it must leave the game in
            // the menu state.
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        assertEquals(GameHarness.MENU_STATE, GameScreen.state);
        // Two presses up from item 3 reach item 1, a level the record unlocks, and play starts
        // with currentLevel 1.
        GameHarness.press(UP);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 60000L));
        assertEquals(1, get("currentLevel"));
        // the pause menu's "main menu" leads back to the main menu with Continue
        GameHarness.press(LEFT_SOFT);
        assertEquals(7, get("menuId"));
        choose(4);
        assertEquals(8, get("menuId"));
        GameHarness.press(LEFT_SOFT);
        assertTrue(GameHarness.waitForState(4, 5000L));
        assertTrue(GameHarness.waitForState(GameHarness.MENU_STATE, 60000L));
        assertEquals(33, get("menuId"));
        // Quitting to the main menu leaves the saved progress as it was.
        assertEquals(1, record()[5]);
        assertEquals(2, record()[6]);
    }

    @Test(timeout = 60000)
    public void g_resetGameErasesTheSavedProgress() throws Exception {
        toMainMenu();
        choose(2);
        assertEquals(3, get("menuId"));
        // FIRE on the first item of menu 3 flips the sound choice, so the value expected
        // afterwards is the negation of the current one.
        boolean sound = !GameScreen.soundEnabled;
        GameHarness.press(FIRE);
        // Item 1 asks for confirmation in menu 24; LEFT_SOFT accepts it, leaving menu 14 and byte
        // 6 at 0.
        choose(1);
        assertEquals(24, get("menuId"));
        GameHarness.press(LEFT_SOFT);
        assertEquals(14, get("menuId"));
        assertEquals(0, record()[6]);
        // the sound choice is saved with it and read back by the start-up path
        assertEquals(sound ? 1 : 0, record()[2]);
        // The field is flipped before loadRecord so that the assertion can only pass if the value
        // is read from the record.
        GameScreen.soundEnabled = !sound;
        call("loadRecord");
        assertEquals(sound, GameScreen.soundEnabled);
        // With the progress erased, backing out leads to menu 32 rather than 33.
        GameHarness.press(RIGHT_SOFT);
        assertEquals(32, get("menuId"));
    }

    @Test(timeout = 60000)
    public void z_exitEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(4);
        assertEquals(6, get("menuId"));
        // LEFT_SOFT accepts the exit question in menu 6; after a second, the emulator's current
        // MIDlet must no longer be the game's instance.
        GameHarness.press(LEFT_SOFT);
        Thread.sleep(1000L);
        assertNotSame(GloftSOUN.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    static void toMainMenu() throws Exception {
        int menu;
        // This relies on the right soft key backing out of every menu these steps reach.
        while ((menu = get("menuId")) != 32 && menu != 33) {
            GameHarness.press(RIGHT_SOFT);
        }
    }

    /** Moves down to the item and selects it, waiting out the main menus' blink. */
    static void choose(int index) throws Exception {
        while (item() != index) {
            GameHarness.press(DOWN);
        }
        int menu = get("menuId");
        GameHarness.press(FIRE);
        // Waits up to 40 x 50 ms = 2 s for the menu id to change, or for the state to leave the
        // menu state when a level starts loading.
        for (int i = 0; i < 40 && get("menuId") == menu && GameScreen.state == GameHarness.MENU_STATE; i++) {
            Thread.sleep(50L);
        }
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            GameHarness.press(keys.charAt(i));
        }
    }

    static int item() throws Exception {
        // menuItem counts across all menus; subtracting column 4 of the current menu's row makes
        // the first item of each menu count as 0.
        return get("menuItem") - ((int[][]) field("menus"))[get("menuId")][4];
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sn", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static String string(int id) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod("getString", int.class);
        method.setAccessible(true);
        return ((String) method.invoke(null, id)).toUpperCase();
    }

    static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // Only static methods with no parameters can be called this way, such as loadRecord.
        method.invoke(null);
    }

    static int get(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
