package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the shipped descriptor plus extra
 * attributes, presses keys through MainCanvas and reads the MIDlet's static state.
 */
final class GameHarness {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private GameHarness() {
    }

    /** Starts the game; each line of extra is one more descriptor attribute. */
    static void start(String... extra) throws IOException {
        startWith(new String[0], extra);
    }

    /** As start, with more MicroEmulator arguments after the harness's own, e.g. "--rms", "file". */
    static void startWith(String[] emulatorArgs, String... extra) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/AppTHQswcw.jad")), "UTF-8");
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text);
            for (String line : extra) {
                out.write(line + "\n");
            }
        }
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(emulatorArgs));
        args.addAll(java.util.Arrays.asList("--resizableDevice", "240", "320",
            "--appclassloader", "system", "unnamed.AppTHQswcw", "--propertiesjad", jad.getPath()));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    /** Starts the game and waits until the start-up screens have led to the main menu. */
    static void startToMenu(String... extra) throws IOException {
        start(extra);
        waitForScreen(63, 20000);
        press(SOFT_LEFT);
        waitForScreen(1, 5000);
    }

    static Object get(String name) {
        try {
            Field field = AppTHQswcw.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field field = AppTHQswcw.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the MIDlet by name. */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = AppTHQswcw.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen on show. */
    static int screen() {
        return getInt("currentScreenId");
    }

    static MainCanvas canvas() {
        return (MainCanvas) get("currentScreen");
    }

    /** The sound player of the one player slot. */
    static SequenceSoundPlayer player() {
        return ((SequenceSoundPlayer[]) get("soundPlayers"))[0];
    }

    /** The MMAPI state of the player's current media player, or -1 when it has none. */
    static int playerState() {
        return player().player == null ? -1 : player().player.getState();
    }

    /** Waits up to timeoutMs for the player to reach an MMAPI state: a track takes about half a second to start. */
    static void waitForPlayer(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (playerState() != state && System.currentTimeMillis() < end) {
            pause(20);
        }
    }

    /** The colour (0xRRGGBB) of one pixel of the canvas as last drawn. */
    static int pixel(int x, int y) {
        try {
            Field field = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            int[] rgb = new int[1];
            ((javax.microedition.lcdui.Image) field.get(canvas())).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One key press and release, with time for a few frames after each. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        pause(150);
        canvas().keyReleased(keyCode);
        pause(150);
    }

    /**
     * One key press held until the frame loop has begun two more frames, so a whole frame sees the
     * key down (a press that lands after a frame has read the keys is no longer new once that frame
     * ends, and a release after that drops it); then the release, with time for a few frames.
     */
    static void pressHeld(int keyCode) {
        int frame = getInt("tickCounter");
        canvas().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 5000;
        while (getInt("tickCounter") < frame + 2 && System.currentTimeMillis() < end) {
            pause(10);
        }
        canvas().keyReleased(keyCode);
        pause(150);
    }

    /** Types digits and signs such as "878#" as key codes. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /**
     * From the mission select: plays the selected mission, wins it with '#' (debug mode, so
     * Enable-Cheats: TRUE), and presses FIRE through the result screens until screen last.
     */
    static void winSelectedMission(int last) {
        press(FIRE);
        waitForScreen(18, 3000);
        press(FIRE);
        waitForScreen(22, 10000);
        pause(500);
        type("#1");
        waitForScreen(31, 3000);
        for (int i = 0; i < 12 && screen() != last; i++) {
            press(FIRE);
            pause(700);
        }
        waitForScreen(last, 5000);
    }

    static void waitForScreen(int screen, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of " + screen);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
