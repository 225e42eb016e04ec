/*
 * Starts the game with no extra attributes, samples the canvas centre every 100 ms while screen 52
 * is shown and expects the three splash colours in order. It then leaves screen 63 with the left
 * soft key and checks that frames and the game clock advance on the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the three splash images in turn, the sound prompt, the main menu, frames going on. */
public class HostStartTest {
    @Test
    public void splashImagesInTurnThenMenuAndFramesGoOn() throws Exception {
        GameHarness.start();
        GameHarness.waitForScreen(52, 10000);
        int[] seen = new int[3];
        int count = 0;
        while (GameHarness.screen() == 52) {
            int colour = GameHarness.pixel(120, 160);
            // White and black samples are skipped, and a colour equal to the last one kept is not
            // kept again, so each splash counts once however many samples it lasts.
            if (colour != 0xffffff && colour != 0 && (count == 0 || seen[count - 1] != colour)) {
                seen[count++] = colour;
            }
            GameHarness.pause(100);
        }
        // splash1.png, splash2.png and splash3.png are filled with these colours
        assertEquals(3, count);
        assertEquals(0xdcdcdc, seen[0]);
        assertEquals(0xc8c8d2, seen[1]);
        assertEquals(0xb4bec8, seen[2]);
        GameHarness.waitForScreen(63, 5000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(1, 5000);
        int ticks = GameHarness.getInt("tickCounter");
        int clock = (Integer) GameHarness.call("elapsedTime", new Class<?>[0]);
        GameHarness.pause(1000);
        // Over one second, more than five frames and more than 500 ms of game clock must pass.
        assertTrue(GameHarness.getInt("tickCounter") > ticks + 5);
        assertTrue((Integer) GameHarness.call("elapsedTime", new Class<?>[0]) > clock + 500);
    }
}
