package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw
extends MIDlet
implements Runnable {
    static int cellSize = 70;
    private static MainCanvas currentScreen;
    private static Display display;
    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static byte[] dataBuffer;
    private static int frameCounter;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int cameraY2;
    private static int cursorTick;
    /**
     * Draw-state stack for drawPanel and popDrawState, six ints per nested panel.
     */
    private static int[] angleTable = new int[72];
    private static int drawIndex;
    /**
     * Queue of packed events from packEvent. commandCount is the fill level.
     */
    private static final int[] keyBuffer = new int[16];
    private static int commandCount;
    protected static final Object[] cacheSlots = new Object[20];
    private static TrackInfo[] sprites = new TrackInfo[20];
    private static Playback[] sprites2 = new Playback[1];
    private static boolean[] flags = new boolean[]{false, true, false};
    private static boolean audioLoaded;
    private static boolean paused;
    private static int[] channelState = new int[]{0, 1, 0};
    private static int[] dirOffsets = new int[]{0, 1, 0};
    private static boolean[] activeFlags = new boolean[3];
    /**
     * Track id per channel, where -1 means none.
     */
    private static int[] currentSoundIds = new int[]{-1, -1, -1};
    private static String[] labels = new String[147];
    private static final int[] labelOffsets = new int[147];
    private static String report;
    private static int[] keyBuffer2 = new int[129];
    private static int[] counters;
    private static byte[] levelData;
    private static DataInputStream dataStream;
    private static int currentStamp;
    private static int currentIndex;
    private static int moveCount;
    private static int[] lastStateSnapshot;
    private static boolean paused2;
    private static boolean dirty2;
    private static boolean pausedFlag;
    private static boolean paused3;
    private static long startTime;
    private static boolean checkPending;
    private static boolean busy;
    private static boolean done;
    private static int lastKey;
    private static int[] levelData2;
    private static boolean inputLocked;
    private static byte[][] frameData;
    private static byte[][] frameHeaders;
    private static byte[][] colorData;
    private static Image[] images;
    private static byte[] mapData;
    private static int chunkCount;
    private static boolean soundOn;
    private static byte[] textData;
    private static int cursorX2;
    private static int cursorY;
    private static boolean hasFocus;
    private static byte[][] fontData;
    private static Font[] fonts;
    private static String currentMessage;
    private static int loadPhase;
    private static int scrollOffset;
    private static int idleCount;
    private static long elapsedTicks;
    private static long elapsedTicks2;
    private static long elapsedTime;
    private static byte[] keyPressedBits;
    private static byte[] keyDownFlags;
    private static byte[] keyHeld;
    private static int cameraX2;
    private static int cameraY3;
    private static int firstTableCount;
    private static int hintCount;
    private static byte[][] animFrames;
    private static byte[][] animData;
    private static short[] entryFlags;
    private static byte[] levelBytes;
    private static int cameraX3;
    private static String playerName;
    private static int ammo2;
    private static String hintText;
    private static final Effect[] effects;
    private static short[] effectParams;
    private static char alignMode;
    private static int bulletCount;
    private static int[] boxIndexes;
    private static int cameraY4;
    private static int coinCount;
    private static int bonus;
    private static int coinCount2;
    private static int gridRows;
    private static int curMenu;
    private static int boardLeft;
    private static int boardTop;
    private static Thread[] threads;
    private static String[] labels2;
    private static int ammo;
    private static Image[] images2;
    private static int animPhase;
    private static int areaWidth;
    private static int tickCounter;
    private static volatile int gameState;
    private static volatile boolean running;
    private static byte[][] dialogLines;
    private static int[] dialogDelays;
    private static final Stopwatch clock;
    private static int mode;
    private static int cursorIndex;
    private static int[] keyMap;
    private static int[] bestTimes;
    private static int baseTime;
    private static int cursorRow;
    private static int bestTime;
    private static int rowCount;
    private static boolean dirty3;
    private static boolean muted;
    private static boolean gameOver;
    private static Effect activeMenu;
    private static int bgOffset;
    private static int bgSpeed;
    private static boolean isPaused;
    private static boolean bottomDone;
    private static boolean frameDrawn;
    private static boolean isVibrating;
    private static int clipMin;
    private static int[] pathSteps;
    private static int hitCount;
    private static int movedY;
    private static int deltaX;
    private static int deltaY;
    private static int hintX;
    private static int hintY;
    private static int angle;
    private static int pendingDeltaY;
    private static int bestX;
    private static int bestY;
    private static int itemWidth;
    private static int itemHeight;
    private static int bonus2;
    private static int multiplier;
    private static int mapWidth;
    private static int mapHeight;
    private static Image cacheImage;
    private static Graphics backBuffer;
    private static int lastFirstCol;
    private static int lastFirstRow;
    private static boolean cacheDirty;
    private static boolean fullRedraw;
    private static boolean areaRepaint;
    private static int bannerY;
    private static int bannerX;
    private static int clipMaxCol;
    private static int clipMaxRow;
    private static byte[] iconData;
    private static byte[] fogMap;
    private static boolean tutorialDone;
    private static int viewX;
    private static int levelGoal;
    private static int bonusTimer;
    private static int rank;
    private static long seed;
    private static int selectedSlot;
    private static int menuScroll;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int tileWidth;
    private static int tileHeight;
    private static int colCount;
    private static int layerCount;
    private static StringBuffer logBuffer;
    private static StringBuffer textBuffer;
    private static int lastAnimTick;
    private static int animDelay;
    private static boolean debugMode2;
    private static boolean demoMode;
    private static boolean trackMode;
    private static byte lastAxis;
    private static byte flagMask;
    private static byte menuItem;
    private static byte slotCount;
    private static byte[] buffer;
    private static byte[] boxIndices;
    private static byte[] byteTableC;
    private static byte[] missionCounts;
    private static int[] itemFlags;
    private static int currentSlot;
    private static int currentSlotIndex;
    private static int cooldown;
    private static byte[] boxFlags;
    private static byte[] instrumentB;
    private static byte[] headSlot;
    private static int[] envelopeA;
    private static int[] envelopeB;
    private static int[] envelopeC;
    private static int[] envelopeD;
    private static byte[] levelData3;
    private static int[] ampA;
    private static int[] ampB;
    private static int[] ampC;
    private static int[] ampD;
    private static int[] freqA;
    private static int[] freqB;
    private static byte[] queueBytes;
    private static int[] freqC;
    private static int[] freqD;
    private static int[] nextInList;
    private static int[] heading;
    private static int[] lastMoveTick;
    private static int[] phaseD;
    private static int[] phaseE;
    private static byte[] slotPhase;
    private static int[] decayA;
    private static int[] decayB;
    private static int[] decayC;
    private static int[] decayD;
    private static int[] decayE;
    private static int[] decayF;
    private static int[] anchorX;
    private static int[] anchorY;
    private static int[] decayI;
    private static int[] decayJ;
    private static byte[] eventType;
    private static int[] pathDirs;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static int focusSpeedX;
    private static int focusSpeedY;
    private static int endState;
    private static int loopStart;
    private static int loopEnd;
    private static int[] cooldownTable;
    private static int noteIndex;
    private static int channelIndex;
    private static int minAngleA;
    private static int minAngleB;
    private static int maxAngleA;
    private static int delayTicks;
    private static int stallTicks;
    private static int panX;
    private static boolean hasBlocker;
    private static int clickTarget;
    private static boolean pathBlocked;
    private static boolean pathFound;
    private static int panY;
    private static int pathCount;
    private static int arpeggioIndex;
    private static int[] arpeggioTable;
    private static int lfoPhase;
    private static int lfoRate;
    private static int lfoDepth;
    private static int levelIndex2;
    private static String infoText;
    private static int maxTurns;
    static boolean debugMode;
    private static boolean hasKeyInput;
    private static boolean hasPointerInput;
    private static boolean hasTouch;
    private static boolean fastMode;
    private static boolean hasSound;
    private static boolean dirty;
    static byte cheatLevel;
    private static boolean hasVibrate;
    private static byte[] effectKinds;
    private static int[] buttonCodes;
    private static int[] buttonStates;
    private static int[] buttonHeld;
    private static int[] buttonRepeat;
    private static int[] buttonTimers;
    private static int lastEffectPos;
    private static int lastStateB;
    private static int lastStateA;
    private static int lastHitTick;
    private static int[] groupEnd;
    private static int[] groupStart;
    private static boolean blockedByTile;
    private static boolean blockedByUnit;
    private static boolean animating;
    private static int blockerX;
    private static int blockerY;
    private static boolean activeFlag;
    private static int hoverIndex;
    private static int halfWidthOffset;
    private static int halfHeightOffset;
    private static int maxOffsetX;
    private static int maxOffsetY;
    private static int viewX2;
    private static int viewY;
    private static int lastCommand;
    private static int shakeX;
    private static int shakeY;
    private static byte colorIndex;
    private static int fontSize;
    private static byte[] curveTable;
    private static int displayedValue;
    private static char[] charBuffer;
    private static int lastDisplayed;
    private static int[] enemyCounts;
    private static int bonusLevel;
    private static int cameraY;
    private static int cameraX;
    private static int cameraState;
    private static byte alignment;
    private static int cursorX;
    private static int comboCount;
    private static int levelIndex;
    private static String commandText;
    private static int cmdIndex;
    private static int cmdCount;
    private static int cmdStart;
    private static int cmdEnd;
    private static boolean commandReady;
    private static int focusIndex;
    private static String messageText;
    private static int dragCount;
    private static int tick;
    private static int alarmLimit;
    private static boolean messageVisible;
    private static int bestScore;
    private static int nextScore;
    private static int resultCode;
    private static boolean finished2;
    private static int previousScore;
    private static int scoreIndex;
    private static int shakeStrength;
    private static boolean bossAlive;
    private static boolean bossEnraged;
    private static boolean bossVisible;
    private static String statusLabel;
    private static int selectRange;
    private static int moveRange;
    private static int pendingCommand;
    private static boolean confirmed;
    private static int itemIndex;
    private static int dragOffsetY;
    private static int boxX;
    private static int boxY;
    private static int boardWidthPx;
    private static int boardHeightPx;
    private static int cameraW;
    private static int cameraH;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int hitLeft;
    private static int hitRight;
    private static int cursorPx;
    private static int cursorPy;
    private static boolean cancelled;
    private static int dirtyMask;
    private static int[] gradientColors;
    private static int gradientSize;
    private static int gradientStart;
    private static int gradientEnd;
    private static int questReward;
    private static int questTimer;
    private static int questNpc;
    private static int questFlag;
    private static int lastChoice;
    private static int labelChars;
    private static int originX;
    private static int cameraZoom;
    private static int baseline;
    private static int cameraTilt;
    private static int cameraRoll;
    private static int cameraFov;
    private static int cameraDistance;
    private static boolean cameraLocked;
    private static int animTicks;
    private static boolean cutsceneActive;
    private static boolean cutsceneSkip;
    private static boolean cutsceneLoop;
    private static int cutsceneTime;
    private static byte[] cutsceneData;
    private static int animStep;
    private static int cutsceneSpeed;
    private static int cutsceneFrame;
    private static boolean flushPending;
    private static boolean flushQueued;
    private static boolean levelsLoaded;

    static {
        // Fixed-point sine table, built by stepping a rotation in small increments
        long l2 = 16777216L;
        long l3 = 0L;
        long l4 = 1263L;
        long l5 = 205882L;
        int n2 = 0;
        while (n2 < 128) {
            // Both updates must use the coordinates from before this step, so the old cosine is
            // kept here before l2 changes.
            long l6 = l2;
            // Each pass rotates (l2, l3) by one step in 24-bit fixed point: l5 is 205882 / 2^24 ≈
            // 0.01227 ≈ sin(π/256), and l4 is 1263 / 2^24 ≈ 1 - cos(π/256). So 128 passes cover a
            // quarter turn, from l3 = 0 up to about 2^24.
            l2 -= (l4 * l2 >> 24) + (l5 * l3 >> 24);
            l3 += (l5 * l6 >> 24) - (l4 * l3 >> 24);
            // Shifting by 8 turns the 24-bit fraction into a 16-bit one (65536 = 1.0). Writing to
            // n2 + 1 leaves slot 0 at 0 as sin 0, so entries 0..128 fill all 129 slots.
            AppTHQswcw.keyBuffer2[n2 + 1] = (int)(l3 >> 8);
            ++n2;
        }
        counters = new int[2];
        levelData = new byte[19408];
        checkPending = false;
        frameData = new byte[63][];
        fontData = new byte[3][];
        fonts = new Font[3];
        loadPhase = -1;
        scrollOffset = 0;
        idleCount = -1;
        keyPressedBits = new byte[32];
        keyDownFlags = new byte[32];
        keyHeld = new byte[32];
        char[] cArray = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] nArray = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        levelBytes = new byte[15369];
        effects = new Effect[4];
        effectParams = new short[20];
        threads = new Thread[5];
        labels2 = new String[5];
        gameState = 0;
        dialogLines = new byte[72][9];
        dialogDelays = new int[72];
        clock = new Stopwatch(null);
        mode = 0;
        cursorIndex = -1;
        keyMap = new int[6];
        bestTimes = new int[16];
        // Starts at the largest int, so the first time recorded is always lower.
        bestTime = Integer.MAX_VALUE;
        AppTHQswcw.isVibrating = false;
        clipMin = -128;
        pathSteps = new int[72];
        byte[] byArray = new byte[]{0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6, 6, 6};
        AppTHQswcw.iconData = new byte[986];
        AppTHQswcw.fogMap = new byte[986];
        logBuffer = new StringBuffer(1000);
        textBuffer = new StringBuffer(1000);
        boxFlags = new byte[16];
        instrumentB = new byte[16];
        headSlot = new byte[16];
        envelopeA = new int[16];
        envelopeB = new int[16];
        envelopeC = new int[16];
        envelopeD = new int[16];
        levelData3 = new byte[16];
        ampA = new int[16];
        ampB = new int[16];
        ampC = new int[16];
        ampD = new int[16];
        freqA = new int[16];
        freqB = new int[16];
        queueBytes = new byte[16];
        freqC = new int[16];
        freqD = new int[16];
        nextInList = new int[16];
        heading = new int[16];
        lastMoveTick = new int[16];
        phaseD = new int[16];
        phaseE = new int[16];
        slotPhase = new byte[16];
        decayA = new int[16];
        decayB = new int[16];
        decayC = new int[16];
        decayD = new int[16];
        decayE = new int[16];
        decayF = new int[16];
        anchorX = new int[16];
        anchorY = new int[16];
        decayI = new int[16];
        decayJ = new int[16];
        eventType = new byte[8];
        pathDirs = new int[8];
        drawOrder = new int[24];
        posX = new int[24];
        posY = new int[24];
        arpeggioTable = new int[11];
        effectKinds = new byte[16];
        buttonCodes = new int[16];
        buttonStates = new int[16];
        buttonHeld = new int[16];
        buttonRepeat = new int[16];
        buttonTimers = new int[16];
        int[] nArray2 = new int[]{1, 2, 3, 4, 5};
        // groupEnd[g] is g(g + 1) / 2, the first index of group g, and group g holds g + 1
        // indices. groupStart maps each index 0..14 back to its group. For example, index 7 falls
        // in group 3, which starts at 6.
        groupEnd = new int[]{0, 1, 3, 6, 10};
        groupStart = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        AppTHQswcw.curveTable = new byte[]{5, 25, 100, 10, -100};
        AppTHQswcw.charBuffer = new char[6];
        levelIndex = Integer.MIN_VALUE;
        dragOffsetY = AppTHQswcw.scaleUp(-12);
        AppTHQswcw.cameraZoom = 200;
        flushPending = true;
        flushQueued = true;
    }

    private static void handleCommand(String string) {
        // Exact, case-sensitive matches only. Any other string is ignored.
        if (string.equals("la")) {
            ammo2 = -1;
        } else if (string.equals("gd")) {
            AppTHQswcw.onCommandGd();
        } else if (string.equals("swcwgf")) {
            AppTHQswcw.onCommandSwcwgf();
        }
    }

    static final void drawPackedSprite(long l2, int n2, int n3) {
        // Every field is read back unsigned, from 0 to 65535, so a negative value packed in comes
        // back as a large positive one.
        int n4 = (int)l2 & 0xFFFF;
        int n5 = (int)(l2 >> 16) & 0xFFFF;
        // The high two fields hold absolute positions. Taking away the running offsets gives the
        // translation relative to the panel already open, and after the push cameraY2 and
        // cursorTick equal the packed values again.
        int n6 = ((int)(l2 >> 32) & 0xFFFF) - cursorTick;
        int n7 = ((int)(l2 >> 48) & 0xFFFF) - cameraY2;
        AppTHQswcw.drawPanel(n7 + n2, n6 + n3, n5, n4, n7, n6);
    }

    private static void pushTranslate(int n2, int n3, int n4, int n5) {
        AppTHQswcw.drawPanel(n2, n3, n4, n5, n2, n3);
    }

    static final void popDrawState() {
        drawIndex -= 2;
        // Entries are six ints pushed by drawPanel: x, y, the two offset deltas, width, height.
        // Stepping back 2 skips this entry's own size before reading the deltas and translation in
        // reverse order.
        int n2 = angleTable[--drawIndex];
        int n3 = angleTable[--drawIndex];
        int n4 = angleTable[--drawIndex];
        int n5 = angleTable[--drawIndex];
        // the enclosing panel's size sits just below the popped entry
        int n6 = screenHeight = angleTable[drawIndex - 1];
        int n7 = screenWidth = angleTable[drawIndex - 2];
        screenGraphics.translate(-n5, -n4);
        AppTHQswcw.restoreClip(screenGraphics, 0, 0, n7, n6);
        cameraY2 -= n3;
        cursorTick -= n2;
    }

    private static void fillScreen(int n2) {
        screenGraphics.setColor(n2);
        // Fills the current panel only, in coordinates relative to its translation.
        AppTHQswcw.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    private static int drawAlignedString(int n2, String string, int n3) {
        if (string == null) {
            // A null string draws nothing and reports 0.
            return 0;
        }
        int n4 = 0;
        int n5 = 0;
        // anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre, 0x40 baseline
        if ((n3 & 8) != 0) {
            n4 = 0 + screenWidth;
        } else if ((n3 & 1) != 0) {
            n4 = 0 + (screenWidth >> 1);
        }
        if ((n3 & 0x20) != 0) {
            n5 = 0 + screenHeight;
        } else if ((n3 & 2) != 0) {
            n5 = 0 + (screenHeight >> 1);
        } else if ((n3 & 0x40) != 0) {
            int n6 = 1;
            // Baseline anchoring uses font 1's baseline plus the extra offset stored in
            // fontData[1][6].
            n5 = 0 + (fonts[n6].getBaselinePosition() + fontData[n6][6]);
        }
        return AppTHQswcw.drawText(1, string, n4, n5, n3);
    }

    private static long packFourShorts(int n2, int n3, int n4, int n5) {
        // n4 << 16 and n5 are int expressions that sign-extend when widened. n4 must stay below
        // 0x8000 and n5 within 0..0xFFFF, or the upper fields get overwritten.
        return (long)n2 << 48 | (long)n3 << 32 | n4 << 16 | n5;
    }

    static final int unpackY(long l2) {
        return (int)(l2 >> 16) & 0xFFFF;
    }

    static final int unpackX(long l2) {
        return (int)l2 & 0xFFFF;
    }

    private static final void drawPanel(int n2, int n3, int n4, int n5, int n6, int n7) {
        // Pushes one six-int entry onto angleTable. 72 slots allow 12 nested panels, and pushing
        // past that throws ArrayIndexOutOfBoundsException.
        angleTable[drawIndex++] = n2;
        angleTable[drawIndex++] = n3;
        angleTable[drawIndex++] = n6;
        angleTable[drawIndex++] = n7;
        angleTable[drawIndex++] = n4;
        screenWidth = n4;
        angleTable[drawIndex++] = n5;
        screenHeight = n5;
        screenGraphics.translate(n2, n3);
        AppTHQswcw.drawBorder(screenGraphics, 0, 0, n4, n5);
        // cameraY2 and cursorTick add up the nested offsets, so drawPackedSprite can turn absolute
        // packed positions into ones relative to the current panel.
        cameraY2 += n6;
        cursorTick += n7;
    }

    private static void queueDefaultEvent() {
        AppTHQswcw.queueEvent(7, 63, 0, 0);
    }

    static final boolean isSoundOn() {
        // Starts true, since flags is initialised to {false, true, false}.
        return flags[1];
    }

    private static final void queueEvent(int n2, int n3, int n4, int n5) {
        int n6 = AppTHQswcw.packEvent(n2, n3, n4, n5);
        // Once 16 events are queued, further events are dropped silently.
        if (commandCount < 16) {
            AppTHQswcw.keyBuffer[commandCount++] = n6;
        }
    }

    // type in bits 28-31, id in bits 22-27, value from bit 15, low bits free
    private static final int packEvent(int n2, int n3, int n4, int n5) {
        // Fields are not masked, so each argument must fit its width. The type must stay within
        // 0..7, because the >> 28 used to decode it keeps the sign bit. Example: packEvent(7, 63,
        // 0, 0) = 0x7FC00000.
        return n2 << 28 | n3 << 22 | n4 << 15 | n5;
    }

    private static final void drawFrame(int n2, int n3, int n4) {
        for (int i2 = 0; i2 < n2; ++i2) {
            // Clears every matching event among the first n2 by setting it to 0, where -1 matches
            // any type or any id. Cleared slots stay in place and commandCount does not go down.
            if (n3 != -1 && (AppTHQswcw.keyBuffer[i2] & 0xF0000000) >> 28 != n3 || n4 != -1 && (AppTHQswcw.keyBuffer[i2] & 0xFC00000) >> 22 != n4) continue;
            AppTHQswcw.keyBuffer[i2] = 0;
        }
    }

    private static final void updateSoundPlayers() {
        int n2;
        for (n2 = 0; n2 < 1; ++n2) {
            if (sprites2[n2] == null || !sprites2[n2].isActive(true)) continue;
            sprites2[n2].stop();
        }
        // After stopping the players, channel 1 no longer remembers a track id.
        AppTHQswcw.currentSoundIds[1] = -1;
    }

    private static final void stopSoundsOfType(int n2) {
        int n3 = (n2 & 0xFC00000) >> 22;
        int n4 = (n2 & 0xF0000000) >> 28;
        // A channel's stop event is its channel number plus 4, as queued by playSound. Id 63 stops
        // every track on that channel. The channel must be 0..2 to index currentSoundIds.
        int n5 = n4 - 4;
        for (int i2 = 0; i2 < 1; ++i2) {
            if (sprites2[i2] == null || !sprites2[i2].isActive(true) || sprites2[i2].getTrack().getHeight() != n5 || n3 != 63 && sprites2[i2].getTrack().getWidth() != n3) continue;
            sprites2[i2].stop();
        }
        // Channel 0 keeps its remembered id. Only the other channels are marked as idle.
        if (n5 != 0) {
            currentSoundIds[n5] = -1;
        }
    }

    private static void loadSoundTable() {
        if (!audioLoaded) {
            DataInputStream dataInputStream = null;
            try {
                String string = "/audio";
                dataInputStream = new DataInputStream(((Object)instance).getClass().getResourceAsStream("/audio"));
                dataInputStream.skipBytes(3);
                int n2 = dataInputStream.readUnsignedByte();
                // n3 tracks the byte offset in the resource: 3 skipped bytes plus the count byte
                // gives 4.
                int n3 = 4;
                for (int i2 = 0; i2 < n2; ++i2) {
                    // Each entry starts with a presence flag. Absent entries take up only that one
                    // byte, and their slot stays null.
                    ++n3;
                    if (!dataInputStream.readBoolean()) continue;
                    boolean bl2 = dataInputStream.readBoolean();
                    int n4 = dataInputStream.readUnsignedByte();
                    int n5 = dataInputStream.readUnsignedByte();
                    int n6 = dataInputStream.readUnsignedByte();
                    boolean bl3 = dataInputStream.readBoolean();
                    byte by2 = dataInputStream.readByte();
                    // Six bytes in total: two booleans and four single bytes.
                    n3+=6;
                    int n7 = by2;
                    if (by2 == -1) {
                        n7 = i2;
                    }
                    // An entry with its own data records the offset of its length prefix. For
                    // example, if the first entry is present, its offset is 4 + 1 + 6 = 11, the
                    // length takes bytes 11-14, and the data starts at 15.
                    int n8 = n3;
                    if (n7 != i2) {
                        // A shared entry reuses the offset of the entry it names. That entry must
                        // come earlier in the table, otherwise sprites[n7] is still null and the
                        // exception ends the whole scan.
                        n8 = sprites[n7].getChannels();
                    }
                    sprites[i2] = new TrackInfo(i2, n4, n5, n6, bl2, bl3, n7, n8);
                    if (by2 != -1) continue;
                    int n9 = dataInputStream.readInt();
                    dataInputStream.skipBytes(n9);
                    n3 += n9 + 4;
                }
                dataInputStream.close();
                for (int i3 = 0; i3 < 1; ++i3) {
                    sprites2[i3] = new SequenceSoundPlayer();
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            // Set even when reading failed, so the table is never read twice. Entries after a
            // failure stay null.
            audioLoaded = true;
        }
    }

    private static final boolean isSoundPending(int n2, int n3) {
        if (AppTHQswcw.cacheSlots[n3] == null && sprites[n3] != null && sprites[n3].getBitrate() == n2) {
            return true;
        }
        return false;
    }

    // Loads one entry per call; later entries that share its data get the same object
    private static boolean loadNextSound() {
        if (currentIndex < 20) {
            int n2;
            int n3;
            Object object;
            boolean bl2 = AppTHQswcw.isSoundLoaded(currentIndex);
            // bl3 means this entry is needed for currentStamp and holds nothing yet. bl4 means
            // some later empty entry has a getBitrate() equal to this index and needs the same
            // data.
            boolean bl3 = AppTHQswcw.cacheSlots[currentIndex] == null && bl2;
            n2 = currentIndex;
            boolean bl4 = false;
            for (n3 = n2 + 1; n3 < 20; ++n3) {
                if (!AppTHQswcw.isSoundPending(n2, n3)) continue;
                bl4 = true;
                break;
            }
            if (bl3 || bl4) {
                // If only a later entry needs the data and this slot already holds it, that object
                // is reused and nothing is read. Reading again would break the forward-only stream
                // position.
                if (!bl3 && (!bl4 || AppTHQswcw.cacheSlots[currentIndex] != null)) {
                    n3 = currentIndex;
                    object = AppTHQswcw.cacheSlots[n3];
                } else {
                    n3 = currentIndex;
                    object = AppTHQswcw.readSoundData(sprites[n3]);
                }
                if (bl3) {
                    n3 = currentIndex;
                    AppTHQswcw.cacheSlots[n3] = object;
                }
                if (bl4) {
                    // Gives the one object to every later entry that shares it, so each block of
                    // data is read at most once.
                    for (n3 = currentIndex + 1; n3 < 20; ++n3) {
                        if (!AppTHQswcw.isSoundPending(currentIndex, n3)) continue;
                        AppTHQswcw.cacheSlots[n3] = object;
                    }
                }
            }
            if (bl2) {
                n3 = 1;
                // counters[1] counts the entries this stamp needs, which gives loading progress.
                counters[n3] = counters[n3] + 1;
            }
            ++currentIndex;
        }
        // Once all 20 entries are done, the stream is closed and every later call just returns
        // true.
        if (currentIndex == 20) {
            if (dataStream != null) {
                try {
                    dataStream.close();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                dataStream = null;
            }
            return true;
        }
        return false;
    }

    private static final byte[] readSoundData(TrackInfo trackInfo) {
        byte[] byArray;
        try {
            // The stream only moves forward. moveCount holds the current position, so entries must
            // be read in increasing offset order, and the skip takes the difference. After the
            // read, the position is the offset plus the 4-byte length plus the data.
            dataStream.skipBytes(trackInfo.getChannels() - moveCount);
            int n2 = dataStream.readInt();
            byArray = new byte[n2];
            AppTHQswcw.readFully(dataStream, byArray, 0, n2);
            moveCount = trackInfo.getChannels() + 4 + n2;
            return byArray;
        }
        catch (Exception exception) {
            // On any read failure null is returned, and that null gets cached like real data.
            return null;
        }
    }

    static final void playSound(int n2) {
        // Only channels 1 and 2 can be restarted this way. Nothing happens if the channel has no
        // remembered id, no track info, or no active player.
        if (n2 != 1 && n2 != 2) {
            return;
        }
        int n3 = currentSoundIds[n2];
        if (n3 == -1) {
            return;
        }
        TrackInfo trackInfo = sprites[n3];
        if (trackInfo == null) {
            return;
        }
        Playback playback2 = AppTHQswcw.findSoundPlayer(n3);
        if (playback2 == null) {
            return;
        }
        int n4 = playback2.getLevel();
        // The stop event is queued before the start event, so it sits earlier in keyBuffer than
        // the start that follows it.
        AppTHQswcw.queueEvent(n2 + 4, 63, 0, 0);
        if (trackInfo.hasAudio()) {
            AppTHQswcw.queueEvent(n2 + 1, n3, n4, 0);
        }
    }

    private static boolean isSoundLoaded(int n2) {
        // True only when the entry exists and its bit from readEntry(7, n2, 0) overlaps
        // currentStamp. It does not check whether any data has been cached.
        if (sprites[n2] != null && (AppTHQswcw.readEntry(7, n2, 0) & currentStamp) != 0) {
            return true;
        }
        return false;
    }

    private static final Playback findSoundPlayer(int n2) {
        for (int i2 = 0; i2 < 1; ++i2) {
            // Returns the first active player whose track getWidth() equals n2, or null. There is
            // currently one player slot.
            if (sprites2[i2] == null || sprites2[i2].getTrack() == null || sprites2[i2].getTrack().getWidth() != n2 || !sprites2[i2].isActive(true)) continue;
            return sprites2[i2];
        }
        return null;
    }

}
