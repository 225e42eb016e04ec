package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** The menu music plays through the MMAPI player; sound off in the options stops it, on plays it. */
public class SoundMusicTest {
    /** On the options screen with Sound selected: the other value, select, back after the save. */
    static void toggleSound(boolean on) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(38, 3000);
        GameHarness.pressHeld(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8, 6000);
        assertEquals(on, ((boolean[]) GameHarness.get("channelEnabled"))[1]);
        GameHarness.pause(500);
    }

    @Test
    public void menuMusicStopsWithSoundOffAndPlaysAgainWithSoundOn() throws Exception {
        GameHarness.startToMenu();
        GameHarness.waitForPlayer(Player.STARTED, 3000);
        assertEquals(0, GameHarness.player().getTrack().getId());
        assertEquals("audio/midi", GameHarness.player().player.getContentType());
        assertEquals(Player.STARTED, GameHarness.playerState());
        // options is the third main menu item, sound the third options item
        GameHarness.pressHeld(GameHarness.RIGHT);
        GameHarness.pressHeld(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8, 3000);
        GameHarness.pressHeld(GameHarness.RIGHT);
        GameHarness.pressHeld(GameHarness.RIGHT);
        toggleSound(false);
        assertTrue(GameHarness.playerState() != Player.STARTED);
        assertFalse(GameHarness.player().isActive(true));
        toggleSound(true);
        assertEquals(0, GameHarness.player().getTrack().getId());
        assertEquals(Player.STARTED, GameHarness.playerState());
    }
}
