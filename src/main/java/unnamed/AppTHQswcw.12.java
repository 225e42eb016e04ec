package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that loads the text tables and frame data, patches dialog rows and shows the first
 * screen; its state is held in static fields.
 */
public class AppTHQswcw extends MIDlet implements Runnable {

    private static GameDisplay currentScreen;
    private static Display display;
    private static AppTHQswcw instance;
    private static Object lock = new Object();

    private static final int GAME_STATE_CREATED = 2;

    private static int frameCounter;
    private static int cameraY2;
    private static TrackInfo[] sprites = new TrackInfo[20];
    private static String currentText;

    private static byte[] levelData;
    private static byte[][] fontData;

    private static Font[] fonts;

    private static int firstTableCount;
    private static int hintCount;
    private static byte[][] animFrames;
    private static byte[][] animData;
    private static short[] entryFlags;
    private static String[] menuTexts;
    private static Image[] images2;
    private static volatile int gameState;
    private static byte[][] dialogLines;

    private static int shakeX;

    /**
     * Loading runs only while gameState is 0, under lock, so a repeated call skips it; the font
     * slots below are rebuilt on every call.
     */
    public void newStartApp() {
        synchronized (lock) {
            if (gameState == 0) {
                gameState = GAME_STATE_CREATED;
                instance = this;
                display = Display.getDisplay(this);
                currentScreen = new GameDisplay();
                // Each menu text holds five comma-separated variants in a fixed language order;
                // menuTexts must already have at least five slots.
                menuTexts[3] = "继续,Weiter,Seguir,Retour,Riprendi";
                menuTexts[0] = "暂停,Pausiert,En pausa,Pause,In pausa";
                menuTexts[2] = "退出,Been.,Salir,Quit.,Esci";
                menuTexts[1] = "选择,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.";
                menuTexts[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \ufffd possibile usare il gioco in questa modalit\ufffd. Ruota il display per continuare.";
                readCount("/dbmeta");
                // The two table sizes sit at bytes 3 and 4; the entries follow them.
                int offset = 3;
                // Counts are unsigned bytes, so each table holds 0 to 255 entries.
                firstTableCount = levelData[offset++] & 255;
                hintCount = levelData[offset++] & 255;
                animData = new byte[firstTableCount + hintCount][];
                entryFlags = new short[animData.length];

                int index;
                int pos;
                for(index = 0; index < animData.length; ++index) {
                    // Each entry is a length byte, that many data bytes, then a big-endian 16-bit
                    // flag; bytes 02 41 42 01 05 give data {0x41, 0x42} and flag 0x0105.
                    animData[index] = new byte[levelData[offset++] & 255];

                    for(pos = 0; pos < animData[index].length; ++pos) {
                        animData[index][pos] = levelData[offset++];
                    }

                    // Flags above 0x7FFF become negative once stored as short.
                    entryFlags[index] = (short)(((levelData[offset++] & 255) << 8 | levelData[offset++] & 255) & '\uffff');
                }

                // Only the first firstTableCount frames are filled below; index stays 0, so entry
                // + index equals entry.
                animFrames = new byte[animData.length][];
                index = 0;
                boolean dbLoaded = false;
                int tableCount = firstTableCount;
                // Frame records start at offset 4 of the frame data; each is a 2-byte length
                // header followed by its payload.
                pos = 4;
                int entry = 0;

                while(true) {
                    if(entry >= tableCount) {
                        AppTHQswcw.pauseGame(true);
                        images2 = new Image[3];

                        for(index = 0; index < images2.length; ++index) {
                            images2[index] = loadImage("/splash" + (index + 1) + ".png");
                        }

                        // Splash images and move targets are set up before the dialog patches and
                        // before the first screen is shown.
                        clearMoveTargets();
                        // Each write needs its row to be long enough, for example row 40 must hold
                        // at least 9 bytes.
                        AppTHQswcw.dialogLines[1][1] = 65;
                        AppTHQswcw.dialogLines[1][3] = -36;
                        AppTHQswcw.dialogLines[1][4] = 1;
                        AppTHQswcw.dialogLines[1][6] = 18;
                        AppTHQswcw.dialogLines[2][1] = 9;
                        AppTHQswcw.dialogLines[4][1] = 8;
                        AppTHQswcw.dialogLines[5][1] = 9;
                        AppTHQswcw.dialogLines[7][1] = 8;
                        AppTHQswcw.dialogLines[8][1] = 9;
                        AppTHQswcw.dialogLines[8][4] = -56;
                        AppTHQswcw.dialogLines[10][1] = 9;
                        AppTHQswcw.dialogLines[11][0] = 24;
                        AppTHQswcw.dialogLines[13][1] = 9;
                        AppTHQswcw.dialogLines[13][4] = 6;
                        AppTHQswcw.dialogLines[17][0] = 64;
                        AppTHQswcw.dialogLines[17][1] = 1;
                        AppTHQswcw.dialogLines[18][1] = 9;
                        AppTHQswcw.dialogLines[19][0] = 24;
                        AppTHQswcw.dialogLines[22][2] = 64;
                        AppTHQswcw.dialogLines[23][1] = 25;
                        AppTHQswcw.dialogLines[23][3] = 96;
                        AppTHQswcw.dialogLines[23][4] = -64;
                        AppTHQswcw.dialogLines[23][5] = 28;
                        AppTHQswcw.dialogLines[24][1] = 9;
                        AppTHQswcw.dialogLines[26][0] = 24;
                        AppTHQswcw.dialogLines[27][0] = 24;
                        AppTHQswcw.dialogLines[28][0] = 24;
                        AppTHQswcw.dialogLines[30][0] = 1;
                        AppTHQswcw.dialogLines[31][0] = 1;
                        AppTHQswcw.dialogLines[32][0] = 1;
                        AppTHQswcw.dialogLines[33][0] = 64;
                        AppTHQswcw.dialogLines[33][2] = 4;
                        AppTHQswcw.dialogLines[35][0] = 1;
                        AppTHQswcw.dialogLines[38][1] = 9;
                        AppTHQswcw.dialogLines[39][1] = 9;
                        AppTHQswcw.dialogLines[40][7] = -128;
                        AppTHQswcw.dialogLines[40][8] = 1;
                        AppTHQswcw.dialogLines[41][0] = 1;
                        AppTHQswcw.dialogLines[41][2] = 1;
                        AppTHQswcw.dialogLines[43][0] = 1;
                        AppTHQswcw.dialogLines[48][1] = 8;
                        AppTHQswcw.dialogLines[49][0] = 24;
                        AppTHQswcw.dialogLines[53][1] = 8;
                        AppTHQswcw.dialogLines[53][2] = 16;
                        AppTHQswcw.dialogLines[55][0] = 1;
                        AppTHQswcw.dialogLines[56][0] = 24;
                        AppTHQswcw.dialogLines[57][0] = 1;
                        AppTHQswcw.dialogLines[58][1] = 64;
                        AppTHQswcw.dialogLines[59][1] = 9;
                        AppTHQswcw.dialogLines[63][0] = 24;
                        AppTHQswcw.dialogLines[64][1] = 9;
                        AppTHQswcw.dialogLines[64][5] = -128;
                        AppTHQswcw.dialogLines[64][6] = 1;
                        AppTHQswcw.dialogLines[66][1] = 8;
                        AppTHQswcw.dialogLines[68][1] = 8;
                        AppTHQswcw.dialogLines[70][1] = 8;
                        AppTHQswcw.openScreen(42, false);
                        display.setCurrent(AppTHQswcw.this.currentScreen);
                        break;
                    }

                    // The frame file is read only if some frame is still missing; until then pos
                    // stays at 4 and the skip loop catches up.
                    if(animFrames[entry + index] == null) {
                        // The frame data file is read once, then the entries before this one are skipped.
                        if(!dbLoaded) {
                            readCount("/db");
                            dbLoaded = true;

                            for(int skipped = 0; skipped < entry; ++skipped) {
                                // A record with length 10 moves pos forward 12 bytes.
                                pos += readEntryLength(levelData, pos) + 2;
                            }
                        }

                        int length = readEntryLength(levelData, pos);
                        byte[] frame = new byte[length];
                        System.arraycopy(levelData, pos + 2, frame, 0, frame.length);
                        animFrames[entry + index] = frame;
                    }

                    // Advancing pos before the file is read would skip records twice.
                    if(dbLoaded) {
                        pos += readEntryLength(levelData, pos) + 2;
                    }

                    ++entry;
                }
            }
        }

        for(int slot = 0; slot < 3; ++slot) {
            // Bytes 2 to 4 hold the colour 0xFFFFFF split into red, green and blue; 16777215 >> 16
            // is 255, stored as the byte -1.
            fontData[slot] = new byte[7];
            fontData[slot][0] = 0;
            fontData[slot][1] = 0;
            int color = 16777215;
            fontData[slot][2] = (byte)(color >> 16);
            color = 16777215;
            fontData[slot][3] = (byte)(color >> 8);
            color = 16777215;
            fontData[slot][4] = (byte)color;
            fontData[slot][5] = 0;
            fontData[slot][6] = 0;
            // System face, plain style, small size.
            fonts[slot] = Font.getFont(0, 0, 8);
        }

    }

    public void temp() {
        newStartApp();
    }

}
