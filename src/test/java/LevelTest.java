import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Loads every level pack through GameScreen's own loading state machine (state 4, loading type 1)
 * and plays it through: with the free-move cheat (cheat 0) the player is carried across the whole
 * level so that every actor comes into range, runs its update and is drawn. In the boss level the
 * player then waits in the arena until the boss has sent its minions.
 */
public class LevelTest {
    @Test(timeout = 300000)
    public void everyLevelLoadsAndPlaysAndEveryActorKindUpdates() throws Exception {
        GameHarness.start();
        Set<Integer> updated = new HashSet<Integer>();
        Set<Integer> drawn = new HashSet<Integer>();
        for (int level = 0; level < 7; level++) {
            load(level);
            assertEquals("level " + level, GameHarness.PLAY_STATE, GameScreen.state);
            assertNotNull(Sprite.player);
            int width = GameScreen.mapCellsX * 20;
            set("cheatFlags", Integer.valueOf(1));
            int y = Sprite.player.posY;
            // up to the finish trigger (140 px from the end), which would end the level
            int stop = level == 6 ? 1760 : width - 160;
            // a step per frame; in the boss level no faster than the eased camera, which the boss's
            // chase keeps up with, and the boss must reach the arena to start the fight
            for (int x = 60; x < stop && GameScreen.state == GameHarness.PLAY_STATE; x += level == 6 ? 12 : 20) {
                Sprite.player.posX = x << 8;
                Sprite.player.posY = y;
                for (int frame = GameScreen.frameCount; frame == GameScreen.frameCount; ) {
                    Thread.sleep(10L);
                }
                seen(updated, drawn);
            }
            for (long end = System.currentTimeMillis() + 60000L; level == 6 && !updated.contains(Integer.valueOf(58))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100L);
                seen(updated, drawn);
            }
            set("cheatFlags", Integer.valueOf(0));
            assertTrue("level " + level + " ended the MIDlet", ((Integer) field("runState")).intValue() >= 0);
        }
        // the kinds parseLevel creates, and the boss's companion (60) and minions (58)
        int[] kinds = {196608, 65537, 65542, Integer.MIN_VALUE, 65543, 44, 51, 55, 37, 38, 40, 60, 58};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue("kind " + kinds[i] + " updated", updated.contains(Integer.valueOf(kinds[i])));
        }
        int[] drawnKinds = {196608, 65537, 65542, Integer.MIN_VALUE, 65543, 44, 51, 55};
        for (int i = 0; i < drawnKinds.length; i++) {
            assertTrue("kind " + drawnKinds[i] + " drawn", drawn.contains(Integer.valueOf(drawnKinds[i])));
        }
    }

    private static void seen(Set<Integer> updated, Set<Integer> drawn) throws Exception {
        for (int i = 0; i < GameScreen.activeActorCount; i++) {
            updated.add(Integer.valueOf(GameScreen.activeActors[i].type));
        }
        Sprite[] dynamic = (Sprite[]) field("dynamicActors");
        for (int i = 0; i < ((Integer) field("dynamicActorCount")).intValue(); i++) {
            updated.add(Integer.valueOf(dynamic[i].type));
        }
        Sprite[] list = (Sprite[]) field("drawList");
        for (int i = 0; i < ((Integer) field("drawCount")).intValue(); i++) {
            if (list[i] != null && list[i].template != null) {
                drawn.add(Integer.valueOf(list[i].type));
            }
        }
    }

    /**
     * Starts loading type 1 for the level as the menus do, and waits for play. A level in play is
     * paused first: the actors read currentLevel while they are drawn.
     */
    static void load(int level) throws Exception {
        // a state entered in the last frame runs its enter event first (play's resets the loading type)
        Thread.sleep(300L);
        if (GameScreen.state == GameHarness.PLAY_STATE) {
            GameHarness.press(-6);
        }
        GameScreen.currentLevel = level;
        set("nextLoadingType", Integer.valueOf(1));
        Method setState = GameScreen.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        setState.invoke(null, Integer.valueOf(4));
        set("stateAfterLoading", Integer.valueOf(13));
        GameHarness.waitForState(4, 5000L);
        GameHarness.waitForState(GameHarness.PLAY_STATE, 60000L);
    }

    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
