import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Starts the boss level (7) from the level choice, as progress saved in "sn" offers it, and plays
 * it with keys: the chase to the arena, a jump into the companion each time the boss has landed
 * and the companion has come down, until the boss has taken its five hits and opened the arena,
 * then the run to the finish. The no-hits cheat ("3#") is typed in the menu first. After the first
 * hit the level is restarted from the pause menu, and the fight is played again from its start.
 */
public class BossTest {
    private static final int RIGHT = '6';
    private static final int LEFT = '4';
    private static final int JUMP = '2';
    private static final int LEFT_SOFT = -6;
    private static int held;

    @Test(timeout = 420000)
    public void theBossTakesFiveHitsOpensTheArenaAndTheLevelEnds() throws Exception {
        GameHarness.start();
        byte[] data = MenuTest.record();
        data[5] = 6;
        data[6] = 6;
        RecordStore store = RecordStore.openRecordStore("sn", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        MenuTest.call("loadRecord");
        GameHarness.press(-7);
        GameHarness.press('5');
        MenuTest.type("#3#");
        MenuTest.toMainMenu();
        MenuTest.choose(0);
        MenuTest.choose(6);
        GameHarness.waitForState(GameHarness.PLAY_STATE, 60000L);
        assertEquals(6, GameScreen.currentLevel);
        Sprite boss = Sprite.boss;
        boolean restarted = false;
        long end = System.currentTimeMillis() + 360000L;
        while (GameScreen.state == GameHarness.PLAY_STATE && System.currentTimeMillis() < end) {
            if (!restarted && boss.params[1] == 5) {
                // pause, Restart, YES: the level starts again and the fight with it
                hold(0);
                GameHarness.press(LEFT_SOFT);
                MenuTest.choose(1);
                GameHarness.press(LEFT_SOFT);
                GameHarness.waitForState(GameHarness.PLAY_STATE, 5000L);
                boss = Sprite.boss;
                assertEquals("the fight starts again", 6, boss.params[1]);
                restarted = true;
            }
            Sprite player = Sprite.player;
            // the boss has landed and its companion has come down within reach of a jump
            boolean low = boss.state == 25 && Sprite.anchor.posY >= 120 << 8;
            int dx = low ? Sprite.anchor.posX - player.posX >> 8 : 0;
            if (boss.state == 0 || boss.state == 19) {
                // no faster than the eased camera, or the boss (kept at the view's left edge) falls
                // more than a view behind, out of the actors' range, and waits there
                hold(player.velocityX < 4096 ? RIGHT : 0);
            } else if (boss.state == 28) {
                hold(RIGHT);
            } else if (low && Math.abs(dx) < 8) {
                hold(JUMP);
                Thread.sleep(700L);
                hold(0);
            } else {
                hold(low ? dx > 0 ? RIGHT : LEFT : 0);
            }
            Thread.sleep(10L);
        }
        hold(0);
        assertTrue("restarted", restarted);
        assertEquals("five hits taken", 1, boss.params[1]);
        assertEquals("results", 30, MenuTest.get("menuId"));
        assertEquals("current level", 7, MenuTest.record()[5]);
        assertEquals("levels reached", 7, MenuTest.record()[6]);
        assertTrue("the MIDlet still runs", ((Integer) LevelTest.field("runState")).intValue() >= 0);
    }

    private static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                GloftSOUN.screen.keyReleased(held);
            }
            if (key != 0) {
                GloftSOUN.screen.keyPressed(key);
            }
            held = key;
        }
    }
}
