package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound, the second option and the language, saved in records kept in files under a temporary
 * user.home; then exit, and a second start in a child JVM that reads them back. The tests run in
 * name order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSettingsTest {

    static File home;
    static String firstLanguage;

    @BeforeClass
    public static void startGame() throws Exception {
        home = Files.createTempDirectory("menu-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.locale", "fr-FR");
        startWith(new String[] {"--rms", "file"});
        waitForScreen(63, 20000);
        // No language record yet, so the phone's locale picked the language.
        firstLanguage = (String) get("languageCode");
        // "No" at the sound prompt: the menus start without music.
        pressHeld(SOFT_RIGHT);
        waitForScreen(1, 2000);
        pressHeld(RIGHT);
        pressHeld(RIGHT);
        pressHeld(FIRE);
        waitForScreen(8, 2000);
    }

    @AfterClass
    public static void removeHome() throws Exception {
        try (Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /** Opens the options item the given number of RIGHT presses away from the current one. */
    static void option(int rights, int screen) {
        for (int i = 0; i < rights; i++) {
            pressHeld(RIGHT);
        }
        pressHeld(FIRE);
        waitForScreen(screen, 2000);
    }

    /** Toggles the on/off screen on show and selects it; the save screen leads back to options. */
    static void toggle() {
        pressHeld(RIGHT);
        pressHeld(FIRE);
        waitForScreen(8, 5000);
    }

    static boolean musicPlaying() {
        SequenceSoundPlayer music = ((SequenceSoundPlayer[]) get("soundPlayers"))[0];
        return music != null && music.player != null && music.player.getState() == Player.STARTED;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_soundOnPlaysMusicOffStopsItAndIsSaved() throws Exception {
        assertFalse(musicPlaying());
        option(2, 38);
        toggle();
        for (int i = 0; i < 30 && !musicPlaying(); i++) {
            pause(100);
        }
        assertTrue(musicPlaying());
        assertEquals(1, record("swcwgd")[0]);
        option(0, 38);
        pressHeld(RIGHT);
        pressHeld(FIRE);
        assertFalse(musicPlaying());
        waitForScreen(8, 5000);
        pause(1000);
        assertFalse(musicPlaying());
        assertEquals(0, record("swcwgd")[0]);
    }

    @Test
    public void b_secondOptionChangesAndIsSaved() throws Exception {
        option(2, 10);
        assertEquals(0, getInt("invertTurning"));
        toggle();
        assertEquals(1, getInt("invertTurning"));
        assertEquals(1, record("swcwgd")[1]);
    }

    @Test
    public void c_languageFromLocaleThenChosenReloadsStringsAndIsSaved() throws Exception {
        assertEquals("fr", firstLanguage);
        option(2, 59);
        pressHeld(UP);
        pressHeld(UP);
        pressHeld(FIRE);
        waitForScreen(8, 5000);
        assertEquals("de", get("languageCode"));
        assertEquals("Optionen", ((String[]) get("labels"))[68]);
        assertEquals(1, record("swcwla")[0]);
    }

    @Test
    public void d_exitSavesAndEndsTheMidlet() throws Exception {
        pressHeld(SOFT_RIGHT);
        waitForScreen(1, 2000);
        pressHeld(SOFT_RIGHT);
        waitForScreen(49, 2000);
        pressHeld(SOFT_LEFT);
        waitForScreen(0, 8000);
        assertNull(((Thread[]) get("threads"))[0]);
        // The emulator swaps in its launcher after notifyDestroyed on its own thread.
        for (int i = 0; i < 20 && org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppTHQswcw; i++) {
            pause(100);
        }
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppTHQswcw);
        assertEquals(15 * 4 + 11, record("swcwswcwgf").length);
    }

    /** The next start, with another locale, reads the saved settings and language back. */
    @Test
    public void e_nextStartReadsTheSettingsBack() throws Exception {
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-Dmicroedition.locale=it", MenuSettingsTest.class.getName())
            .redirectErrorStream(true).start();
        String line;
        String read = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"))) {
            while ((line = out.readLine()) != null) {
                if (line.startsWith("READ ")) {
                    read = line;
                }
            }
        }
        assertEquals("READ de false 1 Ton einschalten?", read);
    }

    /** The child JVM's second start: prints what it read once the start-up screens are done. */
    public static void main(String[] args) throws Exception {
        try {
            startWith(new String[] {"--rms", "file"});
            waitForScreen(63, 20000);
            System.out.println("READ " + get("languageCode") + " " + ((boolean[]) get("channelEnabled"))[1] + " "
                + getInt("invertTurning") + " " + ((String[]) get("labels"))[92]);
        } finally {
            System.exit(0);
        }
    }
}
