package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MissionKeys.*;

import org.junit.Test;

public class MissionPlayTest {
    private static boolean squad(int unit) {
        return ((byte[]) get("unitGroup"))[unit] == getInt("playerGroup");
    }

    private static boolean alive(int unit) {
        return at("unitState", unit) != -128;
    }

    /** How far the leader went along its heading since (x, y), in tiles. */
    private static double ahead(int x, int y) {
        double a = heading() * Math.PI / 256;
        return ((at("posX", leader()) - x) * Math.cos(a) + (at("posY", leader()) - y) * Math.sin(a)) / TILE;
    }

    /** The board shows floor and no row of it is one long line of another colour than floor and wall. */
    private static void assertBoardDrawn() {
        int[] px = snap();
        int floor = 0;
        for (int y = 52; y < 52 + 216; y++) {
            java.util.Map<Integer, Integer> row = new java.util.HashMap<>();
            for (int x = 1; x < 239; x++) {
                row.merge(px[y * 240 + x] & 0xffffff, 1, Integer::sum);
            }
            floor += row.getOrDefault(0x606060, 0);
            row.keySet().removeAll(java.util.Arrays.asList(0x606060, 0x2e2017));
            for (int n : row.values()) {
                assertTrue("a line across row " + y, n < 150);
            }
        }
        assertTrue("floor pixels: " + floor, floor > 238 * 216 / 4);
        assertTrue("squad drawn", count(px, 0x2850C8) > 100);
    }

    /** Some enemy group is engaged or under fire, so its aim markers are drawn. */
    private static boolean engaged() {
        for (int g = 0; g < 16; g++) {
            if (g != getInt("playerGroup") && ((byte[]) get("groupState"))[g] == 2
                && (Boolean) call("hasFlagBit", new Class<?>[] {int.class, int.class}, g, 3)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keysTurnWalkBackAndThrowPickupsRefillAndCount() throws Exception {
        startToMenu();
        startMission();
        int h = heading();
        hold('6', 300);
        assertTrue("6 turns right", turn(h, heading()) > 0);
        h = heading();
        hold('4', 300);
        assertTrue("4 turns left", turn(h, heading()) < 0);
        // a press and release inside one frame still count once, as a key and as a game action
        for (int key : new int[] {'6', RIGHT}) {
            h = heading();
            canvas().keyPressed(key);
            canvas().keyReleased(key);
            pause(300);
            assertTrue("a tap of " + key + " turns right", turn(h, heading()) > 0);
        }

        int follower = -1;
        for (int u = 0; u < 16; u++) {
            follower = alive(u) && squad(u) && u != leader() ? u : follower;
        }
        int x = at("posX", leader());
        int y = at("posY", leader());
        int fx = at("posX", follower);
        hold('2', 500);
        assertTrue("2 walks forward", ahead(x, y) > 0.5);
        assertTrue("the squad follows", at("posX", follower) != fx);
        x = at("posX", leader());
        y = at("posY", leader());
        hold('8', 500);
        assertTrue("8 backs up", ahead(x, y) < -0.2);

        // walk up to the enemies until the squad fights them and look at the board; then throw at
        // once, so the grenade lands among them, four tiles ahead
        walkTo(4, 4);
        face(0);
        canvas().keyPressed('2');
        boolean fight = false;
        for (int i = 0; i < 150 && !(fight = engaged()); i++) {
            pause(20);
        }
        canvas().keyReleased('2');
        assertTrue("a fight was seen", fight);
        assertBoardDrawn();
        press('5');
        boolean blasted = false;
        for (int i = 0; i < 60 && !blasted; i++) {
            for (int u = 0; u < 16; u++) {
                blasted |= alive(u) && !squad(u) && (Boolean) call("hasHistoryFlag", new Class<?>[] {int.class, int.class}, u, 64);
            }
            pause(30);
        }
        assertEquals("one grenade used", 2, getInt("grenadeCount"));
        assertTrue("the blast hit an enemy", blasted);

        walkTo(2, 6);
        assertEquals("the grenade pickup refills to 3", 3, getInt("grenadeCount"));
        walkTo(4, 7);
        assertEquals("one item counted", 1, getInt("collectedItems"));
        assertEquals(25, getInt("levelScore"));
        assertBoardDrawn();
    }
}
