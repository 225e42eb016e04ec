package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Demo-Mode: TRUE: missions past index 1 stay locked and global level 1 leads to the demo end. */
public class DemoModeTest {
    static boolean locked(int mission) {
        return (Boolean) GameHarness.call("isItemHidden", new Class<?>[] {int.class}, mission);
    }

    @Test
    public void demoLocksMissionsPastOneAndEndsAfterLevelOne() throws Exception {
        GameHarness.startToMenu("Demo-Mode: TRUE", "Enable-Cheats: TRUE",
            "Demo-Mode-Game-Url: http://example.invalid/full");
        assertTrue((Boolean) GameHarness.get("demoMode"));
        assertTrue((Boolean) GameHarness.get("debugMode"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17, 3000);
        GameHarness.winSelectedMission(17);
        // the next mission is selected on return
        assertEquals(1, GameHarness.getInt("selectedMission"));
        GameHarness.winSelectedMission(53);
        assertEquals(1, GameHarness.getInt("finishedLevel"));
        assertTrue((Boolean) GameHarness.get("trackMode"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(57, 3000);
        assertTrue(Effect.getOpenText().indexOf("http://example.invalid/full") >= 0);
        // back to the mission select: missions 0 and 1 are done, so mission 2 is open by its
        // mask and locked only by the demo
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(53, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(1, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17, 3000);
        assertEquals(3, GameHarness.getInt("completedMissionMask") & 3);
        assertFalse(locked(1));
        for (int i = 0; i < 15 && GameHarness.getInt("selectedMission") != 2; i++) {
            GameHarness.pressHeld(GameHarness.RIGHT);
        }
        assertTrue(locked(2));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.pause(500);
        assertEquals(17, GameHarness.screen());
    }
}
