import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Both sound paths, from the menu keys to MicroEmulator's media players: GameScreen's music through
 * AudioClip and the actors' sounds through SoundManager's queue. The steps run in name order on one
 * game. MicroEmulator's WAV Player always answers getState() with 0, so "started" is read from the
 * javax.sound Clip it plays on; the test machines have no sound card, so Device stands in for one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    private static final int SELECT = 53;
    private static final int DOWN = 56;

    @Test(timeout = 120000)
    public void a_yesToEnableSoundStartsTheMenuMusic() throws Exception {
        System.setProperty("javax.sound.sampled.Clip", "SoundTest$Device");
        GameHarness.start();
        GameHarness.press(SELECT);
        assertTrue(started(music()));
    }

    @Test(timeout = 10000)
    public void b_anActorSoundReachesAStartedPlayer() throws Exception {
        GameScreen.playSound(1, 14, false);
        Thread.sleep(300L);
        assertTrue(started(SoundManager.players[1]));
    }

    @Test(timeout = 20000)
    public void c_soundOffInTheOptionsSilencesBoth() throws Exception {
        GameScreen.playSound(0, 4, true);
        Thread.sleep(300L);
        Object loop = SoundManager.players[0];
        Object music = music();
        assertTrue(started(loop) && started(music));
        GameHarness.press(SELECT); // "press any key" to the main menu
        GameHarness.press(DOWN);
        GameHarness.press(SELECT); // options, after the item blinks for 7 frames
        Thread.sleep(1000L);
        GameHarness.press(SELECT); // sound: on -> off
        Thread.sleep(300L);
        assertFalse(started(loop) || started(music));
        GameScreen.playSound(1, 14, false);
        GameScreen.playSound(0);
        Thread.sleep(300L);
        assertNull(SoundManager.players[1]);
        assertNull(music());
    }

    @Test(timeout = 20000)
    public void d_pausingStopsBoth() throws Exception {
        GameHarness.press(SELECT); // sound: off -> on, which plays sound 2
        GameScreen.playSound(0, 4, true);
        Thread.sleep(300L);
        Object loop = SoundManager.players[0];
        Object music = music();
        assertTrue(started(loop) && started(music));
        GloftSOUN.screen.hideNotify();
        Thread.sleep(300L);
        assertFalse(started(loop) || started(music));
        GloftSOUN.screen.showNotify();
    }

    /** The Player of GameScreen's current AudioClip, or null. */
    private static Object music() throws Exception {
        Object clip = read(GameScreen.class, null, "audioClip");
        return clip == null ? null : read(clip.getClass(), clip, "player");
    }

    /** Whether a MicroEmulator Player's javax.sound Clip is running. */
    private static boolean started(Object player) throws Exception {
        return player != null && ((Clip) read(player.getClass(), player, "clip")).isRunning();
    }

    private static Object read(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A silent sound card (registered in META-INF/services): its Clips only remember whether they
     * were started.
     */
    public static final class Device extends MixerProvider implements InvocationHandler {
        private static final Mixer.Info INFO = new Mixer.Info("silent", "SoundTest", "no output", "1") {
        };
        private boolean running;

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[]{INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Mixer.class}, new Device());
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getLine")) {
                return Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Clip.class}, new Device());
            }
            if (name.equals("isLineSupported")) {
                return ((Line.Info) args[0]).getLineClass() == Clip.class;
            }
            if (name.equals("getMixerInfo")) {
                return INFO;
            }
            if (name.equals("start") || name.equals("loop")) {
                running = true;
            } else if (name.equals("stop") || name.equals("close")) {
                running = false;
            } else if (name.equals("isRunning") || name.equals("isActive")) {
                return running;
            } else if (name.equals("equals")) {
                return proxy == args[0];
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == int.class || type == long.class || type == float.class) {
                return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0f;
            }
            return null;
        }
    }
}
