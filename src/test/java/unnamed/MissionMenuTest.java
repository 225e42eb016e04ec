/*
 * Opens the in-game soft-key menu during the first stage and goes through its entries in turn:
 * resume, restart, sound, help and quit. choose steps the highlight right until the wanted command
 * is under it. Each step starts from the screen the step before it left, so the order of the steps
 * matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MissionKeys.*;

import org.junit.Test;

public class MissionMenuTest {
    /** In the in-game menu (screen 23), steps right to a cell and selects it with the left soft key. */
    private static void choose(int cell) {
        // The highlighted command is listCommands at the index held in dialogDelays[23]; at most
        // ten steps are tried, and the soft key is pressed even if the cell was never reached.
        for (int i = 0; i < 10 && ((int[]) get("listCommands"))[((int[]) get("dialogDelays"))[23]] != cell; i++) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
    }

    private static boolean soundOn() {
        return (Boolean) call("isSoundOn", new Class<?>[0]);
    }

    @Test
    public void softKeyMenuResumesRestartsSetsSoundHelpsAndQuits() throws Exception {
        startToMenu();
        startMission();
        // The leader's x before any move is taken as the start position, and the restart check
        // later compares against it.
        int x = at("posX", leader());
        press(SOFT_LEFT);
        assertEquals(23, screen());
        choose(12);
        assertEquals("resume", 22, screen());
        assertEquals("the HUD's grenade icon is drawn again", 0x9696aa, pixel(11, 11));
        hold('2', 500);
        assertNotEquals(x, at("posX", leader()));

        press(SOFT_LEFT);
        choose(29);
        assertEquals(26, screen());
        press(SOFT_LEFT);
        // Restart goes through screen 20 to 22, as a fresh load does, and shows the first hint
        // again, so it is closed.
        waitForScreen(20, 2000);
        waitForScreen(22, 8000);
        assertEquals("restarted at the start", x, at("posX", leader()));
        closeHint();

        press(SOFT_LEFT);
        boolean sound = soundOn();
        choose(39);
        assertEquals(39, screen());
        press(RIGHT);
        press(SOFT_LEFT);
        // After the option is saved the game returns to menu screen 23, and the sound flag must
        // now be the opposite of its earlier value.
        waitForScreen(23, 5000);
        assertEquals("sound switched", !sound, soundOn());

        choose(30);
        assertEquals(5, screen());
        press(SOFT_LEFT);
        assertEquals(7, screen());
        assertTrue(text(), text().contains("Controls|"));
        // The first press leaves the help text and the second leaves screen 5.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("back from help", 23, screen());

        choose(42);
        assertEquals(27, screen());
        press(SOFT_LEFT);
        // Confirming quit on screen 27 ends on main menu screen 1.
        waitForScreen(1, 5000);
    }
}
