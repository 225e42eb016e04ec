/*
 * Starts the game with cheats on and no Demo-Mode attribute, wins missions 0 and 1, and checks
 * that the level ends without track mode and that mission 2 is selected and opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The full game's descriptor: after global level 1 no demo end, and mission 2 opens. */
public class DemoFullGameTest {
    @Test
    public void fullGameHasNoDemoLimits() throws Exception {
        GameHarness.startToMenu("Enable-Cheats: TRUE");
        assertFalse((Boolean) GameHarness.get("demoMode"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17, 3000);
        GameHarness.winSelectedMission(17);
        GameHarness.winSelectedMission(17);
        assertEquals(1, GameHarness.getInt("finishedLevel"));
        // The demo run's same two wins set trackMode and lead to screen 57; here it stays false.
        assertFalse((Boolean) GameHarness.get("trackMode"));
        assertEquals(2, GameHarness.getInt("selectedMission"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(18, 3000);
    }
}
