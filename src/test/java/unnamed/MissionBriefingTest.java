/*
 * Drives the game from the main menu to mission 2's briefing and loading screens, then checks the
 * stage the game built against its raw entry in the levels resource. levelsEntry reads that
 * resource entry by entry, and countOf tallies tile codes in the object layer. The test compares
 * the map width, both tile layers, the squad's start tile, the active groups, the items and the
 * grenade pickups with what the stage bytes predict.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import org.junit.Test;

public class MissionBriefingTest {
    /** Entry n of /levels: entries are a 2-byte size and the bytes; entry s + 1 is stage s. */
    private static byte[] levelsEntry(int n) throws Exception {
        // The path is relative, so the test must run with the project root as its working
        // directory.
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/levels"))) {
            byte[] entry = new byte[in.readUnsignedShort()];
            // Earlier entries are read in full only to skip them, and a new buffer is sized only
            // between entries, so after the loop the buffer holds entry n; for n = 2, three
            // entries are read, and a short file ends in an EOFException.
            for (int i = 0; i <= n; i++) {
                in.readFully(entry);
                if (i < n) {
                    entry = new byte[in.readUnsignedShort()];
                }
            }
            return entry;
        }
    }

    private static int countOf(byte[] layer, int... tiles) {
        int n = 0;
        for (byte b : layer) {
            for (int t : tiles) {
                // Each byte is compared with every listed code, so a code listed twice would count
                // its tiles twice.
                n += b == t ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void briefingThenLoadingBuildsTheChosenMissionsFirstStage() throws Exception {
        startToMenu();
        press(FIRE);
        press(FIRE);
        waitForScreen(17, 3000);
        set("completedMissionMask", 1); // mission 1 done, so mission 2 is open
        press(RIGHT);
        press(FIRE);
        assertEquals(18, screen());
        assertTrue(MissionKeys.text(), MissionKeys.text().contains("Canyon|Mission 2."));
        press(FIRE);
        assertEquals(20, screen());
        waitForScreen(22, 8000);

        byte[] stage = levelsEntry(2); // mission 2 starts at stage 1
        // Byte 0 is the width and byte 1 the row count; for 12 by 9, size is 108, the display
        // layer is bytes 2 to 109 and the object layer bytes 110 to 217.
        int w = stage[0];
        int size = w * stage[1];
        byte[] objects = Arrays.copyOfRange(stage, 2 + size, 2 + 2 * size);
        assertEquals(w, getInt("mapWidth"));
        // copyOf trims the game's arrays to the stage size, so anything past it is not compared.
        assertArrayEquals(Arrays.copyOfRange(stage, 2, 2 + size), Arrays.copyOf((byte[]) get("displayTileMap"), size));
        assertArrayEquals(objects, Arrays.copyOf((byte[]) get("logicTileMap"), size));
        // ISO-8859-1 maps each byte to one char, so indexOf(1) finds the first object tile with
        // code 1, or -1 if there is none.
        int start = new String(objects, "ISO-8859-1").indexOf(1);
        int leader = MissionKeys.leader();
        // Dividing by TILE turns fixed-point positions into a column and a row, and row * w +
        // column is the layer index.
        assertEquals("squad at the start tile", start, MissionKeys.at("posY", leader) / MissionKeys.TILE * w
            + MissionKeys.at("posX", leader) / MissionKeys.TILE);
        assertEquals("squad of three", 3, ((byte[]) get("groupSize"))[getInt("playerGroup")]);
        // The pause gives frames time to run before the group states are counted.
        pause(500);
        int activeGroups = 0;
        byte[] states = (byte[]) get("groupState");
        for (int g = 0; g < 16; g++) {
            activeGroups += states[g] == 2 ? 1 : 0; // state 2: the group moves and fights
        }
        assertEquals("an active group per enemy tile", countOf(objects, 31, 32, 33, 34, 43), activeGroups);
        assertEquals("items to collect", countOf(objects, 42), getInt("itemsToCollect"));
        assertEquals(3, getInt("grenadeCount"));
        assertEquals("grenade pickup on the map", 1, countOf(objects, 25));
    }
}
