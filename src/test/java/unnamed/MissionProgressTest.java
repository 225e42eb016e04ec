package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.Test;

public class MissionProgressTest {
    /** The second start, in its own JVM: reads the progress back through Continue and mission select. */
    public static final class SecondStart {
        public static void main(String[] args) throws Exception {
            try {
                toMenu();
                press(FIRE); // the first menu item is Continue when a game was saved
                waitForScreen(17, 3000);
                String best = String.valueOf(((int[]) get("missionBestScores"))[0]);
                press(RIGHT);
                press(FIRE);
                System.out.println("PROGRESS " + best + " " + get("completedMissionMask") + " " + screen());
            } finally {
                System.exit(0); // the emulator's threads would keep the JVM alive
            }
        }
    }

    /** startToMenu with a file record store (Headless keeps records in memory). */
    private static void toMenu(String... extra) throws Exception {
        startWith(new String[] {"--rms", "file"}, extra);
        waitForScreen(63, 20000);
        press(SOFT_LEFT);
        waitForScreen(1, 5000);
    }

    @Test
    public void bestScoreCompletedAndUnlockedComeBackAtTheNextStart() throws Exception {
        File home = Files.createTempDirectory("records").toFile();
        System.setProperty("user.home", home.getPath()); // file record store under home/.microemulator
        toMenu("Enable-Cheats: TRUE");
        MissionKeys.startMission();
        type("#"); // with cheats on, '#' wins the stage
        for (int screen : new int[] {31, 43, 35, 32}) {
            assertEquals(screen, screen());
            press(FIRE);
        }
        waitForScreen(17, 6000); // screen 34 saved the progress on the way
        int best = ((int[]) get("missionBestScores"))[0];
        assertTrue(best > 0);

        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), SecondStart.class.getName()).redirectErrorStream(true).start();
        String line;
        String result = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            while ((line = out.readLine()) != null) {
                result = line.startsWith("PROGRESS ") ? line : result;
            }
        }
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        assertEquals("best score, completed missions, mission 2 opens its briefing",
            "PROGRESS " + best + " 1 18", result);
    }
}
