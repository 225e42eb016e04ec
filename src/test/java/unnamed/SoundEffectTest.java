package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import org.junit.Test;

/** In-game music, the result jingle, and the next sound after the jingle has ended. */
public class SoundEffectTest {
    @Test
    public void nextSoundAfterAnEndedJinglePlaysAndFramesGoOn() throws Exception {
        GameHarness.startToMenu("Enable-Cheats: TRUE");
        // play, new game, mission 0, briefing
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.pause(400);
        }
        GameHarness.waitForScreen(22, 10000);
        GameHarness.waitForPlayer(Player.STARTED, 3000);
        assertEquals(2, GameHarness.player().getTrack().getId());
        assertEquals(Player.STARTED, GameHarness.playerState());
        // in debug mode '#' wins the level; the next key runs the pending command
        GameHarness.type("#1");
        GameHarness.waitForScreen(31, 3000);
        GameHarness.pause(1500);
        assertEquals(7, GameHarness.player().getTrack().getId());
        assertEquals(Player.STARTED, GameHarness.playerState());
        // the end of its MIDI track, as the emulator's sequencer reports it: the one-shot closes
        ((MetaEventListener) GameHarness.player().player).meta(new MetaMessage(47, new byte[0], 0));
        assertEquals(Player.CLOSED, GameHarness.playerState());
        // resuming after a host pause queues track 0, a different sound on the same channel
        ((AppTHQswcw) GameHarness.get("instance")).pauseApp();
        GameHarness.press(GameHarness.SOFT_LEFT);
        int ticks = GameHarness.getInt("tickCounter");
        GameHarness.pause(700);
        assertTrue(GameHarness.getInt("tickCounter") > ticks + 3);
        assertEquals(0, GameHarness.player().getTrack().getId());
        assertEquals(Player.STARTED, GameHarness.playerState());
    }
}
