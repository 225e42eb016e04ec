/*
 * Runs every test on one game started once to the main menu, which a reset before each test brings
 * back to item 0. Items are opened by RIGHT presses and the select key, and the open text box's
 * content is compared with entries of the MIDlet's labels array, read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the text screens it leads to: help, about, credits and tips. */
public class MenuScreensTest {

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    /** Every test starts on the main menu's first item. */
    @Before
    public void toFirstItem() {
        // At most four presses, so a screen that never leads back to 1 ends the loop and the
        // test's own checks fail instead of hanging.
        for (int i = 0; i < 4 && screen() != 1; i++) {
            pressHeld(SOFT_RIGHT);
        }
        while (item() != 0) {
            pressHeld(LEFT);
        }
    }

    static int item() {
        // getSlotValue is read as the index of the selected main-menu item.
        return (Integer) call("getSlotValue", new Class<?>[0]);
    }

    static String label(int id) {
        return ((String[]) get("labels"))[id];
    }

    static boolean condition(int id) {
        return (Boolean) call("checkCondition", new Class<?>[] {int.class}, id);
    }

    static int[] keys() {
        return (int[]) get("keyMap");
    }

    /** Opens the item the given number of RIGHT presses away, with the select key. */
    static void open(int rights, int screen) {
        for (int i = 0; i < rights; i++) {
            pressHeld(RIGHT);
        }
        pressHeld(FIRE);
        waitForScreen(screen, 2000);
    }

    @Test
    public void mainMenuItemsLeadToTheirScreens() {
        // Items 0 to 5 open these screens; even items are opened with FIRE and odd ones with the
        // left soft key. After item 5, RIGHT wraps to 0 and LEFT back to 5.
        int[] screens = {13, 2, 8, 48, 64, 49};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(i, item());
            pressHeld(i % 2 == 0 ? FIRE : SOFT_LEFT);
            waitForScreen(screens[i], 2000);
            pressHeld(SOFT_RIGHT);
            waitForScreen(1, 2000);
            pressHeld(RIGHT);
        }
        assertEquals(0, item());
        pressHeld(LEFT);
        assertEquals(5, item());
    }

    /** Each item on the menu's list reads as listed; Play's other form, whose condition fails, does not. */
    @Test
    public void listedItemsReadAsTargets() {
        Class<?>[] types = {int.class};
        int[] list = (int[]) get("listCommands");
        for (int i = 0; i < getInt("listCommandCount"); i++) {
            assertTrue((Boolean) call("hasScreenCommand", types, list[i]));
        }
        // condition(15) picks which of commands 27 and 28 is Play's form whose condition fails.
        assertFalse((Boolean) call("hasScreenCommand", types, condition(15) ? 28 : 27));
    }

    @Test
    public void helpShowsEachTopicsText() {
        open(1, 2);
        // Topics 0 to 2 show labels 101, 102 and 104; after the third, RIGHT brings the selection
        // back to topic 0.
        int[] texts = {101, 102, 104};
        for (int topic = 0; topic < 3; topic++) {
            pressHeld(FIRE);
            waitForScreen(4, 2000);
            assertEquals(label(texts[topic]), Effect.getOpenText());
            pressHeld(SOFT_RIGHT);
            waitForScreen(2, 2000);
            pressHeld(RIGHT);
        }
        assertEquals(0, getInt("helpTopic"));
    }

    @Test
    public void aboutShowsVersionAndNameFromTheDescriptor() {
        open(3, 48);
        // Label 95 with {0} replaced by 1.0.0 and {1} by AppTHQswcw, the version and name the
        // descriptor gives.
        assertEquals(label(95).replace("{0}", "1.0.0").replace("{1}", "AppTHQswcw"), Effect.getOpenText());
    }

    @Test
    public void extrasLeadToCreditsAndTips() {
        open(4, 64);
        pressHeld(FIRE);
        waitForScreen(66, 2000);
        assertEquals(label(90), Effect.getOpenText());
        pressHeld(SOFT_RIGHT);
        open(1, 68);
        assertEquals(label(91), Effect.getOpenText());
    }

    /** The Tips help text is longer than its box. */
    @Test
    public void longTextScrollsAndHoldsBackTheScreensCommands() {
        open(1, 2);
        pressHeld(LEFT);
        pressHeld(FIRE);
        waitForScreen(4, 2000);
        assertTrue(Effect.hasTextBelow());
        assertFalse(Effect.hasTextAbove());
        // While text is left below, condition 1 is false and key slot 5 holds command 15.
        assertFalse(condition(1));
        assertEquals(15, keys()[5]);
        pressHeld(DOWN);
        assertTrue(Effect.hasTextAbove());
        for (int i = 0; i < 30 && Effect.hasTextBelow(); i++) {
            pressHeld(DOWN);
        }
        assertFalse(Effect.hasTextBelow());
        assertTrue(condition(1));
        // With the end shown, only slot 3 keeps a command, 11; every other slot is -128, the value
        // for no command.
        assertArrayEquals(new int[] {-128, -128, -128, 11, -128, -128}, keys());
        // One line back up brings the text below back, and with it the earlier key state.
        pressHeld(UP);
        assertTrue(Effect.hasTextBelow());
        assertFalse(condition(1));
        assertEquals(15, keys()[5]);
    }
}
