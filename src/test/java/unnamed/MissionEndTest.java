package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MissionKeys.*;

import org.junit.Test;

public class MissionEndTest {
    /** Commands 70 and 71 wait in queuedCommand for the next key press. */
    private static void pressUntil(int screen, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (screen() != screen && System.currentTimeMillis() < end) {
            pause(500);
            press('0');
        }
        assertEquals(screen, screen());
    }

    @Test
    public void squadWipedFailsAndAllItemsWin() throws Exception {
        startToMenu();
        startMission();
        // walk up to the enemies, turn the back on them and let them shoot the squad
        walkTo(7, 4);
        face(256);
        pressUntil(30, 60000);
        assertTrue(text(), text().startsWith("Mission failed.|Your squad was lost."));

        press(FIRE);
        waitForScreen(20, 2000);
        waitForScreen(22, 8000);
        assertEquals("retry with the full squad", 3, ((byte[]) get("groupSize"))[getInt("playerGroup")]);
        closeHint();
        collectItems();
        pressUntil(31, 5000);
        assertEquals("Mission complete!", text());
        assertEquals(6, getInt("collectedItems"));
    }
}
