package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** Pause by the host: clock, sound and screen stop; only the left soft key goes on. */
public class HostPauseTest {
    static int clock() {
        return (Integer) GameHarness.call("elapsedTime", new Class<?>[0]);
    }

    static void assertPaused() {
        int clock = clock();
        GameHarness.pause(400);
        assertEquals(clock, clock());
        assertEquals(Player.PREFETCHED, GameHarness.playerState());
        // the pause bar: black from y 214 (320 - 106) with a grey line two pixels below its top;
        // the frame loop draws outside the lock, so a read may fall inside a frame being drawn
        for (int i = 0; i < 10 && (GameHarness.pixel(120, 230) != 0 || GameHarness.pixel(120, 216) != 0xcccccc); i++) {
            GameHarness.pause(15);
        }
        assertEquals(0, GameHarness.pixel(120, 230));
        assertEquals(0xcccccc, GameHarness.pixel(120, 216));
    }

    @Test
    public void pauseAppAndHideNotifyPauseUntilLeftSoftKey() throws Exception {
        GameHarness.startToMenu();
        GameHarness.waitForPlayer(Player.STARTED, 3000);
        assertEquals(Player.STARTED, GameHarness.playerState());
        AppTHQswcw midlet = (AppTHQswcw) GameHarness.get("instance");
        midlet.pauseApp();
        assertPaused();
        midlet.startApp();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertPaused();
        GameHarness.press(GameHarness.SOFT_LEFT);
        int clock = clock();
        GameHarness.pause(400);
        assertTrue(clock() > clock + 200);
        assertEquals(Player.STARTED, GameHarness.playerState());
        assertTrue(GameHarness.pixel(120, 230) != 0 || GameHarness.pixel(120, 216) != 0xcccccc);

        GameHarness.canvas().hideNotify();
        assertPaused();
        GameHarness.press(GameHarness.SOFT_LEFT);
        // every host pause must leave the sound queue as it was (16 pauses used to fill it)
        for (int i = 0; i < 16; i++) {
            midlet.pauseApp();
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        GameHarness.pause(300);
        assertEquals(0, GameHarness.getInt("eventCount"));
        assertEquals(Player.STARTED, GameHarness.playerState());
    }
}
