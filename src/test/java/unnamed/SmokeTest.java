package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void reachesMainMenu() throws Exception {
        GameHarness.startToMenu();
        assertEquals(1, GameHarness.screen());
    }
}
