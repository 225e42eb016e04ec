/*
 * Wins the first mission with the cheat key and steps through the result screens in order: mission
 * complete, items, the star rating, the new best score and the unlock notice. It then checks that
 * mission select opens with mission 2 selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MissionKeys.*;

import org.junit.Test;

public class MissionResultsTest {
    @Test
    public void wonMissionShowsCompleteItemsStarsNewBestAndUnlocked() throws Exception {
        startToMenu("Enable-Cheats: TRUE");
        startMission();
        type("#"); // with cheats on, '#' wins the stage: 3 squad members left give 75 points
        assertEquals(31, screen());
        assertEquals("Mission complete!", text());
        press(FIRE);
        assertEquals(43, screen());
        assertEquals("Items: 0 of 6", text());
        pause(500);
        // Each star is 30 by 30 pixels of colour E6C828, so the matching pixel count divided by
        // 900 gives the star count; the pause lets frames draw first.
        assertEquals("75 is above 1, under silver: one star", 1, count(snap(), 0xE6C828) / (30 * 30));
        press(FIRE);
        assertEquals(35, screen());
        assertEquals("New best score: 75", text());
        press(FIRE);
        assertEquals(32, screen());
        assertTrue(text(), text().contains("Canyon"));
        press(FIRE);
        waitForScreen(17, 6000);
        // selectedMission is zero-based, so 1 is mission 2.
        assertEquals("the next mission is selected", 1, getInt("selectedMission"));
    }
}
