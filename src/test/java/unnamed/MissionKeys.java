package unnamed;

import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Image;

/** Plays a stage as a player does: turns with 4/6 and walks with 2, reading where the squad is. */
final class MissionKeys {

    static final int TILE = 49152;
    /** The six items of the first stage in walking order, with a turn point at (3, 6). */
    static final int[][] ROUTE = {{7, 4}, {10, 4}, {9, 1}, {3, 1}, {3, 6}, {4, 7}, {9, 7}};

    private MissionKeys() {
    }

    /** From the main menu: Play, New game, the selected mission, its briefing, loading; closes the first hint. */
    static void startMission() {
        press(FIRE);
        press(FIRE);
        waitForScreen(17, 3000);
        press(FIRE);
        press(FIRE);
        waitForScreen(22, 8000);
        closeHint();
    }

    /** The first stage shows a hint (command 72) at the first key press; FIRE closes it. */
    static void closeHint() {
        if (getInt("pendingMessageId") != -1) {
            press('0');
            waitForScreen(41, 2000);
            press(FIRE);
            waitForScreen(22, 2000);
        }
    }

    static void hold(int key, long ms) {
        canvas().keyPressed(key);
        pause(ms);
        canvas().keyReleased(key);
        pause(80);
    }

    static int leader() {
        return getInt("playerUnit");
    }

    static int at(String array, int slot) {
        return ((int[]) get(array))[slot];
    }

    static int heading() {
        return at("heading", leader());
    }

    /** The turn from a to b, -256..255 (512 to a turn, 0 east, 128 south). */
    static int turn(int a, int b) {
        return ((b - a) % 512 + 768) % 512 - 256;
    }

    static void face(int angle) {
        for (int i = 0; i < 60 && leader() >= 0; i++) {
            int d = turn(heading(), angle);
            if (Math.abs(d) <= 8) {
                return;
            }
            hold(d > 0 ? '6' : '4', Math.min(400, 60 + Math.abs(d) * 3));
        }
    }

    /** Walks the leader to the middle of a tile; false if the stage ended (levelOver) or the squad is stuck. */
    static boolean walkTo(int tileX, int tileY) {
        for (int i = 0; i < 80 && screen() == 22 && !(Boolean) get("levelOver"); i++) {
            double dx = tileX * TILE + TILE / 2 - at("posX", leader());
            double dy = tileY * TILE + TILE / 2 - at("posY", leader());
            double dist = Math.hypot(dx, dy);
            if (dist < TILE / 4) {
                return true;
            }
            face(((int) Math.round(Math.atan2(dy, dx) * 256 / Math.PI) + 512) % 512);
            hold('2', (long) Math.max(70, Math.min(350, dist * 300 / TILE)));
        }
        return false;
    }

    /** Walks to every item of the first stage until the stage is won (command 71 waits). */
    static void collectItems() {
        for (int[] item : ROUTE) {
            walkTo(item[0], item[1]);
        }
    }

    /** The text of the screen's text box. */
    static String text() {
        try {
            java.lang.reflect.Field field = Effect.class.getDeclaredField("text");
            field.setAccessible(true);
            return (String) field.get(get("activeMenu"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the screen in full, as the frame loop does, and returns its pixels (240 x 320, RGB). */
    static int[] snap() {
        Image image = Image.createImage(240, 320);
        synchronized (get("lock")) {
            call("requestRedraw", new Class<?>[] {boolean.class}, true);
            AppTHQswcw.drawFrame(image.getGraphics(), 240, 320);
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels) {
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }
}
