/*
 * Checks that left and right on mission select move the selection and wrap, and that a locked
 * mission does not open. It then sets the progress fields directly to check that mission 1 shows
 * its score and medals and that mission 2 opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class MissionSelectTest {
    /** Medals are frame 62, 14 x 14 pixels of colour (230, 140, 30). */
    private static int medals() {
        // Integer division by 196 counts only whole medals.
        return MissionKeys.count(MissionKeys.snap(), 0xE68C1E) / (14 * 14);
    }

    @Test
    public void leftAndRightChooseLockedStayLockedAndPlayedShowScoreAndMedals() throws Exception {
        startToMenu();
        press(FIRE);
        press(FIRE);
        waitForScreen(17, 3000);
        assertEquals(0, getInt("selectedMission"));
        press(LEFT);
        // From index 0, LEFT wraps to 14, the last of 15 missions.
        assertEquals("left wraps to the last of 15 missions", 14, getInt("selectedMission"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, getInt("selectedMission"));
        press(FIRE);
        // FIRE on a locked mission leaves the game on the select screen 17.
        assertEquals("mission 2 is locked", 17, screen());
        // mission 1 completed with 250 points, as a saved game brings it back
        set("completedMissionMask", 1);
        ((int[]) get("missionBestScores"))[0] = 250;
        // Moving back to mission 1 shows its best score, now read from the changed array.
        press(LEFT);
        assertEquals("250", get("missionBestText"));
        assertEquals("above the gold limit of 200", 3, medals());
        press(RIGHT);
        press(FIRE);
        // Mission 2 is open because completedMissionMask was set to 1 directly, not because a
        // saved game was read.
        assertEquals("mission 2 unlocked by mission 1", 18, screen());
    }
}
