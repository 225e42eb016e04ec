package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 1-6-8-1-6 toggles debug mode; 878#, 787# and 368# work without it. */
public class CheatCodesTest {
    @Test
    public void debugToggleAndTestCodes() throws Exception {
        GameHarness.startToMenu();
        assertFalse((Boolean) GameHarness.get("debugMode"));
        GameHarness.type("16816");
        assertTrue((Boolean) GameHarness.get("debugMode"));
        GameHarness.type("16816");
        assertFalse((Boolean) GameHarness.get("debugMode"));

        // test buffer and its 2.5 s overlay: "TST true" on white
        GameHarness.type("*878#");
        assertNotNull(GameHarness.get("testBuffer"));
        assertEquals(0xffffff, GameHarness.pixel(5, 5));
        GameHarness.pause(2800);
        assertTrue(GameHarness.pixel(5, 5) != 0xffffff);

        // text-fit report from /$check: no failures, so the top half turns green
        GameHarness.type("*787#");
        assertEquals("", GameHarness.get("report"));
        assertEquals(0x00ff00, GameHarness.pixel(120, 80));
        GameHarness.type("*787#");
        assertNull(GameHarness.get("report"));
        // help texts in boxes of 1x1: both items of a topic fail, and the report keeps both
        Layout.lowerTextRect = Layout.mainTextRect = 0x10001L;
        GameHarness.type("*787#");
        assertTrue((String) GameHarness.get("report"), ((String) GameHarness.get("report")).matches(".*; 101=0:\\d,1:\\d; .*"));
        GameHarness.type("*787#");

        // font viewer: the system fonts have no charset to show, so it closes again
        GameHarness.type("*368#");
        assertEquals(-1, GameHarness.getInt("fontViewerFont"));
        assertNull(GameHarness.get("fontViewerText"));
    }
}
