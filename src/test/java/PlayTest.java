/*
 * Drives the game headless through its real canvas: each test sends key events, then polls static
 * game state until a condition holds or a deadline passes. The tests run in name order on one
 * started game. The first reaches level index 0 from the menus, and later ones reload the level
 * they need through LevelTest.load and read private fields through LevelTest.field. Positions are
 * kept in 8-bit fixed point, so a distance of n pixels is written n << 8. The helpers at the end
 * wrap a timed key hold, a polling wait on the player's state and a boolean field read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game headless through the real canvas: keys go in through keyPressed/keyReleased and
 * the game state is read back. The first test starts a new game from the menus; the others load
 * the level they need through the loading state machine (LevelTest.load).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Movement keys are sent as digit characters, and FIRE and the two soft keys as negative key
     * codes. Each value goes to both keyPressed and keyReleased, so a test must release every key
     * it presses or it stays held into the next step.
     */
    private static final int RIGHT = '6';
    private static final int JUMP = '2';
    private static final int DOWN = '8';
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * Starts the game once for the whole class, so every test inherits whatever state the previous
     * one left behind.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test(timeout = 120000)
    public void a_newGameLoadsLevelOneAndThePlayerRunsJumpsAndRolls() throws Exception {
        // The right soft key, '5' and fire walk the menus into a new game, and waitForState allows
        // up to 60 s for the level to load.
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press('5');
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 60000L));
        assertEquals(0, GameScreen.currentLevel);
        Sprite player = Sprite.player;
        int startX = player.posX;
        int startCamera = GameScreen.cameraX;
        // Holding right for 1.5 s must carry the player more than 100 px (100 << 8 in fixed point)
        // and pull the camera more than 50 px.
        hold(RIGHT, 1500L);
        assertTrue("runs", player.posX - startX > 100 << 8);
        assertTrue("rides the road path", player.state == 1 || player.state == 2);
        assertTrue("camera follows", GameScreen.cameraX - startCamera > 50);
        assertTrue("picks up rings", player.params[13] > 0);
        int groundY = player.posY;
        // The jump key is held for 200 ms so the check lands mid-air: state 16 and a smaller posY
        // than on the ground, since y grows downward.
        GloftSOUN.screen.keyPressed(JUMP);
        Thread.sleep(200L);
        GloftSOUN.screen.keyReleased(JUMP);
        assertEquals("jumps", 16, player.state);
        assertTrue(player.posY < groundY);
        // Waits up to 3 s for state 1 before the roll; waitFor does not fail on a timeout, so only
        // the later asserts catch a player that never landed.
        waitFor(player, 1, 3000L);
        GloftSOUN.screen.keyPressed(RIGHT);
        Thread.sleep(500L);
        // Down is pressed while right is still held, and the animation is mapped to an action
        // before either key goes up, because releasing could change it.
        GloftSOUN.screen.keyPressed(DOWN);
        Thread.sleep(150L);
        int action = Car.mapAction(player.currentAnimation);
        GloftSOUN.screen.keyReleased(DOWN);
        GloftSOUN.screen.keyReleased(RIGHT);
        assertEquals("rolls", 6, action);
    }

    @Test(timeout = 120000)
    public void b_goalEndsTheLevelSavesProgressAndBestTimeAndTheNextLevelLoads() throws Exception {
        // Lets this test run on its own: if the previous test did not leave level index 0 in play,
        // the level is loaded fresh.
        if (GameScreen.state != GameHarness.PLAY_STATE || GameScreen.currentLevel != 0) {
            LevelTest.load(0);
        }
        // Right stays held until the state leaves play for the menus. Reaching the goal is what
        // should end the loop; the 60 s deadline only stops it hanging.
        GloftSOUN.screen.keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 60000L;
        while (GameScreen.state != GameHarness.MENU_STATE && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        assertEquals("results", 30, ((Integer) LevelTest.field("menuId")).intValue());
        assertEquals(1, GameScreen.currentLevel);
        // The save is record 1 of the "sn" store. Opening with false does not create the store, so
        // the test fails if the game never saved.
        RecordStore store = RecordStore.openRecordStore("sn", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("current level", 1, record[5]);
        assertEquals("levels reached", 1, record[6]);
        // Bytes 8..11 hold the best time low byte first; for example 0x10, 0x27, 0, 0 gives 0x2710
        // = 10000. The top byte needs no mask because shifting it by 24 pushes its sign extension
        // out.
        int bestTime = record[8] & 0xff | (record[9] & 0xff) << 8 | (record[10] & 0xff) << 16 | record[11] << 24;
        assertTrue("best time of level 1", bestTime > 0 && bestTime == ((int[]) LevelTest.field("bestTimes"))[0]);
        // Fire on the results menu goes on to the next level, which must reach play with index 1.
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 60000L));
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test(timeout = 120000)
    public void c_triggersStartAndStopScriptsThatPanTheViewShowADialogShakeAndMoveThePlayer() throws Exception {
        // Holding right on level index 2 runs into the first trigger, and 20 ms polling catches
        // scriptRunning turning true.
        LevelTest.load(2);
        GloftSOUN.screen.keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 20000L;
        while (!flag("scriptRunning") && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        assertTrue("script started", flag("scriptRunning"));
        end = System.currentTimeMillis() + 20000L;
        while (!flag("msgActive") && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertTrue("dialog shown", flag("msgActive"));
        // Slot 1 of scriptActors is the guide, and the script must have put the player within 8 px
        // of it.
        Sprite guide = ((Sprite[]) LevelTest.field("scriptActors"))[1];
        assertNotNull(guide);
        assertTrue("player put by the guide", Math.abs(Sprite.player.posX - guide.posX) < 8 << 8);
        assertEquals("the script's pan holds the view", 480, GameScreen.cameraX);
        // Half a second later the script must still be running, because it waits on the open
        // dialog.
        Thread.sleep(500L);
        assertTrue("held until the dialog is closed", flag("scriptRunning"));
        // '5' turns the dialog's pages
        end = System.currentTimeMillis() + 10000L;
        // The 10 s deadline covers both paging the dialog shut and the wait for the script to
        // finish.
        while (flag("msgActive") && System.currentTimeMillis() < end) {
            GameHarness.press('5');
        }
        while (flag("scriptRunning") && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertFalse("script ended", flag("scriptRunning"));
        assertFalse(flag("msgActive"));
        assertTrue("screen shaken", ((Integer) LevelTest.field("shakeDuration")).intValue() > 0);
        // the player runs on after the script and the view catches up, up to 22 px a frame
        end = System.currentTimeMillis() + 5000L;
        // The camera's target is the player's pixel x minus 64. The view counts as settled within
        // 26 px of it, a little more than one 22 px catch-up step.
        int onPlayer;
        do {
            Thread.sleep(50L);
            onPlayer = (Sprite.player.posX >> 8) - 64;
        } while (Math.abs(GameScreen.cameraX - onPlayer) > 26 && System.currentTimeMillis() < end);
        assertTrue("back on the player: " + GameScreen.cameraX + " vs " + onPlayer,
                Math.abs(GameScreen.cameraX - onPlayer) <= 26);
        // further on, one trigger starts a long script and the next one stops it
        GloftSOUN.screen.keyPressed(RIGHT);
        // A fresh 20 s deadline covers both the start of the second script and its stop.
        end = System.currentTimeMillis() + 20000L;
        while (!flag("scriptRunning") && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertTrue("second script started", flag("scriptRunning"));
        while (flag("scriptRunning") && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        // A scriptPos still short of scriptEnd shows that the later trigger cut the script off,
        // rather than the script running out.
        assertTrue("stopped before its end",
                ((Integer) LevelTest.field("scriptPos")).intValue() < ((Integer) LevelTest.field("scriptEnd")).intValue());
    }

    @Test(timeout = 120000)
    public void d_anEnemyHitMakesThePlayerDropTheRings() throws Exception {
        // On level index 4, right is held until the player passes x 600 px, so there are rings to
        // lose before the enemy hit.
        LevelTest.load(4);
        Sprite player = Sprite.player;
        GloftSOUN.screen.keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 20000L;
        while (player.posX < 600 << 8 && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        int rings = player.params[13];
        assertTrue(rings > 0);
        // Waits up to 30 s for the ring count in params[13] to fall to 0. Lives in params[14] must
        // still be 3 afterwards.
        end = System.currentTimeMillis() + 30000L;
        while (player.params[13] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertEquals("rings dropped", 0, player.params[13]);
        assertEquals("lives kept", 3, player.params[14]);
        Sprite[] dynamic = (Sprite[]) LevelTest.field("dynamicActors");
        boolean dropped = false;
        // Scans every slot and skips empty ones; any single actor matching both the type and the
        // nodeId is enough.
        for (int i = 0; i < dynamic.length; i++) {
            dropped |= dynamic[i] != null && dynamic[i].type == 65543 && dynamic[i].nodeId == 29999;
        }
        assertTrue("a pickup holding the rings flies off", dropped);
    }

    @Test(timeout = 180000)
    public void e_aFallCostsALifeAndRestartsAtTheCheckpointThenGameOverAndRetry() throws Exception {
        LevelTest.load(5);
        Sprite player = Sprite.player;
        // Right stays pressed from here until play ends, so the player keeps running into the fall
        // after each restart.
        GloftSOUN.screen.keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 30000L;
        // Polls every 10 ms for the first life to go.
        while (Sprite.player.params[14] == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
        }
        assertEquals("a life lost", 2, Sprite.player.params[14]);
        // The restart point must lie within 20 px of x 200 px.
        assertTrue("back at the checkpoint", Math.abs(Sprite.player.posX - (200 << 8)) < 20 << 8);
        // Allows up to 90 s more for the remaining lives to go and the game to leave play.
        end = System.currentTimeMillis() + 90000L;
        while (GameScreen.state == GameHarness.PLAY_STATE && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        assertEquals("game over", 31, ((Integer) LevelTest.field("menuId")).intValue());
        // the left soft key confirms too; fire, held on into play, would also boost the car
        GameHarness.press(LEFT_SOFT);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 5000L));
        // A retry creates a new player object at the level's start, left of x 100 px, with 3 lives
        // again.
        assertTrue("level restarted at " + (Sprite.player.posX >> 8), Sprite.player != player && Sprite.player.posX < 100 << 8);
        assertEquals(3, Sprite.player.params[14]);
    }

    @Test(timeout = 120000)
    public void f_pauseBySoftKeyAndByHidingThenResumeWhereItWas() throws Exception {
        LevelTest.load(0);
        // After a short run, two position samples taken 300 ms apart must match before pausing, so
        // the player has stopped and the position can be compared exactly.
        hold(RIGHT, 300L);
        int x;
        do {
            x = Sprite.player.posX;
            Thread.sleep(300L);
        } while (x != Sprite.player.posX);
        // One left soft press opens pause menu 7, and a second resumes; the player's x must be
        // unchanged after the resume.
        GameHarness.press(LEFT_SOFT);
        assertEquals(GameHarness.MENU_STATE, GameScreen.state);
        assertEquals("pause menu", 7, ((Integer) LevelTest.field("menuId")).intValue());
        GameHarness.press(LEFT_SOFT);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 2000L));
        assertEquals(x, Sprite.player.posX);
        // After hideNotify, levelTime is read and then read again 500 ms later; equal values show
        // that time is frozen while hidden.
        GloftSOUN.screen.hideNotify();
        long time = GameScreen.levelTime;
        Thread.sleep(500L);
        assertTrue(GameScreen.paused);
        assertEquals(time, GameScreen.levelTime);
        // showNotify does not resume play on its own: the game comes back on the pause menu, and
        // the left soft key resumes it.
        GloftSOUN.screen.showNotify();
        assertTrue(GameHarness.waitForState(GameHarness.MENU_STATE, 2000L));
        assertEquals("pause menu after a resume", 7, ((Integer) LevelTest.field("menuId")).intValue());
        GameHarness.press(LEFT_SOFT);
        assertTrue(GameHarness.waitForState(GameHarness.PLAY_STATE, 2000L));
        assertEquals(x, Sprite.player.posX);
    }

    @Test(timeout = 120000)
    public void g_theCarRunsRoundTheLoopAndOffTheRampIntoTheAirThenLands() throws Exception {
        LevelTest.load(0);
        // Samples every 5 ms until the player is on path 1, the road beyond the ramp. loopTop
        // starts at the road's y of 160, so any smaller minimum means the car climbed.
        Car player = Sprite.player;
        // level 1: the road (y 160) runs round a loop at x 600..680 with its top at y 80, then up a
        // ramp that ends at x 840, 20 px up; a second road under the ramp's end goes on to the goal
        int loopTop = 160;
        boolean overTheTop = false;
        boolean flew = false;
        GloftSOUN.screen.keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 30000L;
        while (player.pathId != 1 && System.currentTimeMillis() < end) {
            // Only driving samples left of x 700 px count for the loop: the lowest y reached, and
            // any moment of negative x velocity while going round the top.
            if (player.isDriving() && player.posX < 700 << 8) {
                loopTop = Math.min(loopTop, player.posY >> 8);
                overTheTop |= player.velocityX < 0;
            }
            // Flight counts only in state 16, past the ramp's end at x 840 px and above y 120 px.
            flew |= player.state == 16 && player.posX > 840 << 8 && player.posY < 120 << 8;
            Thread.sleep(5L);
        }
        GloftSOUN.screen.keyReleased(RIGHT);
        assertTrue("round the loop, up to y " + loopTop, overTheTop && loopTop < 90);
        assertTrue("off the ramp into the air", flew);
        assertTrue("lands on the road beyond", player.isDriving() && player.pathId == 1 && player.posX > 900 << 8);
    }

    @Test(timeout = 120000)
    public void h_anEffectThatEndsFreesItsSlotSoMoreThanTenCanSpawn() throws Exception {
        // Spawns 12 effects one after another, more than ten. Each must take slot 0 and leave it
        // empty when it ends; a slot left held would make later spawns fail the first assert.
        LevelTest.load(0);
        Sprite[] dynamic = (Sprite[]) LevelTest.field("dynamicActors");
        for (int i = 0; i < 12; i++) {
            Sprite effect = Sprite.createEffect(1 << 30, 7, 5, Sprite.player.posX >> 8, Sprite.player.posY >> 8, 30, 0);
            assertTrue("effect " + i + " spawned", effect != null && dynamic[0] == effect);
            long end = System.currentTimeMillis() + 5000L;
            while (dynamic[0] == effect && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
            assertTrue("effect " + i + " ended and left the list", dynamic[0] == null);
        }
    }

    @Test(timeout = 120000)
    public void i_aBackwardAnimationStartsOnItsLastFrameAndLoopsRound() throws Exception {
        LevelTest.load(0);
        // in no actor list, so the game loop leaves it alone; the car's anim 81 has 9 frames
        Sprite sway = new Sprite(0, 0, 0, 0);
        sway.template = Sprite.player.template;
        // Flags 0x40 make the animation start on frame 8, the last of its 9 frames.
        sway.setAnimation(81, 0x40);
        assertEquals("starts on its last frame", 8, sway.frameIndex);
        // Nine advances of one period each step the frame from 8 down to 0, and the ninth goes
        // past 0, which sets animationEnded and wraps to 8.
        for (int i = 0; i < 9; i++) {
            sway.advance(sway.getPeriod());
        }
        assertTrue("ran past its first frame", sway.animationEnded);
        assertEquals("and went round to the last", 8, sway.frameIndex);
    }

    @Test(timeout = 120000)
    public void j_theAttackFollowUpNeedsFiveEnergy() throws Exception {
        LevelTest.load(0);
        Car player = Sprite.player;
        // Sets the lowest bit of powerUps before the run. Energy in params[15] is then zeroed, so
        // the follow-up cannot be paid for.
        Car.powerUps |= 1;
        GloftSOUN.screen.keyPressed(RIGHT);
        Thread.sleep(1500L);
        player.params[15] = 0;
        GloftSOUN.screen.keyPressed(FIRE);
        long end = System.currentTimeMillis() + 5000L;
        while (player.currentAnimation != 199 && System.currentTimeMillis() < end) {
            Thread.sleep(2L);
        }
        assertEquals("attacks", 199, player.currentAnimation);
        // a second press while the attack lasts asks for the follow-up (201)
        GloftSOUN.screen.keyReleased(FIRE);
        // Waits for frameCount to change, so at least one frame sees fire released before the
        // second press.
        for (int frame = GameScreen.frameCount; frame == GameScreen.frameCount; ) {
            Thread.sleep(2L);
        }
        GloftSOUN.screen.keyPressed(FIRE);
        boolean followUp = false;
        int lowest = 0;
        // Samples every 2 ms for 500 ms. lowest starts at 0, so it changes only if energy ever
        // goes negative.
        for (end = System.currentTimeMillis() + 500L; System.currentTimeMillis() < end; Thread.sleep(2L)) {
            followUp |= player.currentAnimation == 201;
            lowest = Math.min(lowest, player.params[15]);
        }
        GloftSOUN.screen.keyReleased(FIRE);
        GloftSOUN.screen.keyReleased(RIGHT);
        assertFalse("no follow-up", followUp);
        assertEquals("energy never below 0", 0, lowest);
    }

    @Test(timeout = 120000)
    public void k_theOuterLanesOfTheSweepHitWhileTheMiddleOnesWait() throws Exception {
        // Pauses play first, so the level is not running while the shared statics below are
        // replaced.
        LevelTest.load(0);
        GameHarness.press(LEFT_SOFT);
        Sprite sweeper = new Sprite(0, 0, 0, 0);
        sweeper.params = new int[31];
        sweeper.state = 37;
        // hitFlags has 7 lanes with only lanes 0 and 6 set. pathPoints holds an x per lane: lanes
        // 0..5 lie 200 px left of the player, lane 6 on the player, and index 7 stays 0.
        Sprite.hitFlags = new boolean[7];
        Sprite.hitFlags[0] = true;
        Sprite.hitFlags[6] = true;
        Sprite.pathPoints = new int[8];
        for (int i = 0; i < 6; i++) {
            Sprite.pathPoints[i] = Sprite.player.posX - (200 << 8);
        }
        Sprite.pathPoints[6] = Sprite.player.posX;
        // the first tick of a period sets lanes 1, 3 and 5, which wait; lane 6 lies on the player
        sweeper.updateLaneSweep();
        assertEquals("the player is hit", 38, sweeper.state);
    }

    /**
     * Presses a key, keeps it down for the given time on the test thread, then releases it.
     */
    private static void hold(int key, long millis) throws InterruptedException {
        GloftSOUN.screen.keyPressed(key);
        Thread.sleep(millis);
        GloftSOUN.screen.keyReleased(key);
    }

    /**
     * Polls the player's state every 20 ms until it matches or time runs out, and returns either
     * way without failing.
     */
    private static void waitFor(Sprite player, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (player.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
    }

    /**
     * Reads a private boolean field of the game through LevelTest.field and unboxes it.
     */
    private static boolean flag(String name) throws Exception {
        return ((Boolean) LevelTest.field(name)).booleanValue();
    }
}
