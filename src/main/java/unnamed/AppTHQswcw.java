package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQswcw
extends MIDlet
implements Runnable {
    private static final int GAME_STATE_CREATED = 2;
    private static int scrollDuration;
    static int cellSize = 70;
    private static MainCanvas currentScreen;
    private static Display display;
    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static byte[] testBuffer;
    private static int testOverlayStartTime;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int panelOriginX;
    private static int panelOriginY;
    /**
     * Draw-state stack for drawPanel and popDrawState, six ints per nested panel.
     */
    private static int[] drawStateStack = new int[72];
    private static int drawIndex;
    /**
     * Queue of packed events from packEvent. eventCount is the fill level.
     */
    private static final int[] eventQueue = new int[16];
    private static int eventCount;
    protected static final Object[] cacheSlots = new Object[20];
    private static TrackInfo[] trackInfos = new TrackInfo[20];
    private static SequenceSoundPlayer[] soundPlayers = new SequenceSoundPlayer[1];
    private static boolean[] channelEnabled = new boolean[]{false, true, false};
    private static boolean audioLoaded;
    private static boolean paused;
    private static int[] channelLevels = new int[]{0, 1, 0};
    private static int[] savedChannelLevels = new int[]{0, 1, 0};
    private static boolean[] channelTriggered = new boolean[3];
    /**
     * Track id per channel, where -1 means none.
     */
    private static int[] currentSoundIds = new int[]{-1, -1, -1};
    private static String[] labels = new String[147];
    private static final int[] labelOffsets = new int[147];
    private static String report;
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] ioBuffer;
    private static DataInputStream dataStream;
    private static int currentStamp;
    private static int loadIndex;
    private static int streamPosition;
    private static int[] loadedEntries;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean soundsLoaded;
    private static boolean extrasLoaded;
    private static long startTime;
    private static boolean loaderStarted;
    private static boolean busy;
    private static boolean done;
    private static int requestedStamp;
    private static int[] requestedEntries;
    private static boolean reloadRequested;
    private static byte[][] frameData;
    private static byte[][] frameHeaders;
    private static byte[][] palettes;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean pixelBlockPending;
    private static byte[] pixelData;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean pixelsBuffered;
    private static byte[][] fontData;
    private static Font[] fonts;
    private static String fontViewerText;
    private static int fontViewerFont;
    private static int scrollOffset;
    private static int codeDigitBuffer;
    private static long heldActions;
    private static long pressedActions;
    private static long releasedActions;
    private static byte[] keyPressedBits;
    private static byte[] keyJustPressedBits;
    private static byte[] deferredReleaseBits;
    private static int lastKeyPressTime;
    private static int lastKeyReleaseTime;
    private static int firstTableCount;
    private static int secondTableCount;
    private static byte[][] dbTableData;
    private static byte[][] tableColumnWidths;
    private static short[] tableRowCounts;
    private static byte[] pngBuffer;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageCodes;
    private static final Effect[] effects;
    private static short[] wrappedLineLengths;
    private static char alignMode;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int adlerStart;
    private static int adlerLow;
    private static int adlerHigh;
    private static int helpTopic;
    private static int invertTurning;
    private static int selectedMission;
    private static int soundOption;
    private static int languageChoice;
    private static Thread[] threads;
    private static String[] systemTexts;
    private static int startupLoadStep;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashShownTime;
    private static int tickCounter;
    private static volatile int gameState;
    private static volatile boolean running;
    private static byte[][] dialogLines;
    private static int[] dialogDelays;
    private static final Stopwatch clock;
    private static int currentScreenId;
    private static int queuedCommand;
    private static int[] keyMap;
    private static int[] listCommands;
    private static int listCommandCount;
    private static int sceneStartTime;
    private static int sceneEndTime;
    private static int previousFrameTime;
    private static boolean redrawRequested;
    private static boolean fullRedrawRequested;
    private static boolean drawingFullFrame;
    private static Effect activeMenu;
    private static int slotLimit;
    private static int slotValue;
    private static boolean isPaused;
    private static boolean screenMusicStarted;
    private static boolean frameDrawn;
    private static boolean switchingScreen;
    private static int syncedMenuCommand;
    private static int[] parentScreens;
    private static int moveOriginX;
    private static int moveOriginY;
    private static int deltaX;
    private static int deltaY;
    private static int playerStepX;
    private static int playerStepY;
    private static int followStepX;
    private static int followStepY;
    private static int targetPointX;
    private static int targetPointY;
    private static int animSprite;
    private static int animFrameCount;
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
    private static int dirtyMinCol;
    private static int dirtyMinRow;
    private static int dirtyMaxCol;
    private static int dirtyMaxRow;
    private static byte[] displayTileMap;
    private static byte[] logicTileMap;
    private static boolean tutorialDone;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static long viewRect;
    private static int viewWidthUnits;
    private static int viewHeightUnits;
    private static int viewTileCols;
    private static int viewTileRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int colCount;
    private static int layerCount;
    private static StringBuffer messageBuffer;
    private static StringBuffer textBuffer;
    private static int lastAnimTick;
    private static int animDelay;
    private static boolean musicStopped;
    private static boolean demoMode;
    private static boolean trackMode;
    private static byte savedSoundLevel;
    private static byte levelCount;
    private static byte missionGroupCount;
    private static byte missionCount;
    private static byte[] levelPhases;
    private static byte[] missionsPerGroup;
    private static byte[] levelsPerMission;
    private static byte[] missionFirstLevels;
    private static int[] missionUnlockMasks;
    private static int playerGroup;
    private static int playerUnit;
    private static int enemyGroupCount;
    private static byte[] groupState;
    private static byte[] groupType;
    private static byte[] groupLeader;
    private static int[] groupStartX;
    private static int[] groupStartY;
    private static int[] groupX;
    private static int[] groupY;
    private static byte[] groupSize;
    private static int[] groupTail;
    private static int[] groupFlags;
    private static int[] groupFlagTick;
    private static int[] groupHeading;
    private static int[] groupAngleToPlayer;
    private static int[] unitState;
    private static byte[] unitGroup;
    private static int[] unitGroupPlace;
    private static int[] nextInGroup;
    private static int[] prevInGroup;
    private static int[] heading;
    private static int[] lastTurnTick;
    private static int[] unitStepX;
    private static int[] unitStepY;
    private static byte[] unitTile;
    private static int[] unitFlags;
    private static int[] unitFlagTick;
    private static int[] recoilTicks;
    private static int[] wanderCount;
    private static int[] lastBlockedTick;
    private static int[] unitHeight;
    private static int[] knockbackStartX;
    private static int[] knockbackStartY;
    private static int[] knockbackX;
    private static int[] knockbackY;
    private static byte[] objectKinds;
    private static int[] objectSprites;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static int playerFacingX;
    private static int playerFacingY;
    private static int endState;
    private static int loopStart;
    private static int healthDrainRate;
    private static int[] fireIntervals;
    private static int turnStartTime;
    private static int viewAngle;
    private static int coneStartX;
    private static int coneStartY;
    private static int coneEndX;
    private static int coneEndY;
    private static int spottedTick;
    private static int squadHealth;
    private static boolean allyEngaged;
    private static int threatLevel;
    private static boolean pathBlocked;
    private static boolean levelOver;
    private static int panY;
    private static int pathCount;
    private static int arpeggioIndex;
    private static int[] arpeggioTable;
    private static int lfoPhase;
    private static int squadHealthMax;
    private static int lfoDepth;
    private static int collectedItems;
    private static String collectedItemsText;
    private static int itemsToCollect;
    static boolean debugMode;
    private static boolean cheatUsed;
    private static boolean hasPointerInput;
    private static boolean hasTouch;
    private static boolean spawnEnemies;
    private static boolean hasSound;
    private static boolean dirty;
    static byte cheatLevel;
    private static boolean debugInfoMode;
    private static byte[] effectKinds;
    private static int[] effectStartTime;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectData;
    private static int[] effectSeed;
    private static int randomState;
    private static int currentKeys;
    private static int previousKeys;
    private static int forwardStartTick;
    private static int[] formationRowStart;
    private static int[] formationRowOf;
    private static boolean sightPartial;
    private static boolean sightBlocked;
    private static boolean playerBlocked;
    private static int attackerX;
    private static int attackerY;
    private static boolean activeFlag;
    private static int hoverIndex;
    private static int halfWidthOffset;
    private static int halfHeightOffset;
    private static int maxOffsetX;
    private static int maxOffsetY;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int lastCommand;
    private static int shakeX;
    private static int shakeY;
    private static byte savedInvertTurning;
    private static int fontSize;
    private static byte[] curveTable;
    private static int levelScore;
    private static char[] scoreDigits;
    private static int lastDisplayed;
    private static int[] missionBestScores;
    private static int lastTurnDir;
    private static int earnedMedals;
    private static int goldScoreLimit;
    private static int silverScoreLimit;
    private static byte alignment;
    private static int bronzeScoreLimit;
    private static int comboCount;
    private static int lastHealthDots;
    private static String missionBestText;
    private static int lastLevelScore;
    private static int throwTargetX;
    private static int throwTargetY;
    private static int throwTick;
    private static boolean throwDone;
    private static int alertTick;
    private static String grenadeText;
    private static int grenadeCount;
    private static int tick;
    private static int updateCount;
    private static boolean progressStarted;
    private static int currentLevel;
    private static int completedMissionMask;
    private static int levelPhase;
    private static boolean levelFinishedOnce;
    private static int finishedLevel;
    private static int finishedLevelMission;
    private static int newlyUnlockedMissions;
    private static boolean levelJustFinished;
    private static boolean showRevealBars;
    private static boolean gameCompletedBefore;
    private static String unlockedMissionsText;
    private static int spawnRange;
    private static int despawnRange;
    private static int pendingMessageId;
    private static boolean confirmed;
    private static int itemIndex;
    private static int throwOffsetY;
    private static int boardScreenX;
    private static int boardScreenY;
    private static int boardWidthPx;
    private static int boardHeightPx;
    private static int cameraW;
    private static int cameraH;
    private static int visibleTop;
    private static int visibleBottom;
    private static int visibleLeft;
    private static int visibleRight;
    private static int aimOriginX;
    private static int aimOriginY;
    private static boolean cancelled;
    private static int startedSpriteMask;
    private static int[] gradientColors;
    private static int gradientSize;
    private static int gradientStart;
    private static int gradientEnd;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int lastChoice;
    private static int pendingSlotStep;
    private static int originX;
    private static int cameraZoom;
    private static int baseline;
    private static int titleScrollEnd;
    private static int savedSlotValue;
    private static int titleScrollStart;
    private static int cameraDistance;
    private static boolean cameraLocked;
    private static int animTicks;
    private static boolean scorePanelDirty;
    private static boolean grenadePanelDirty;
    private static boolean itemsPanelDirty;
    private static int overlayBarStep;
    private static byte[] mapNodeCells;
    private static int animStep;
    private static int pendingLoadSteps;
    private static int requestedLoadSteps;
    private static boolean transitionTimerArmed;
    private static boolean transitionStopArmed;
    private static boolean levelsLoaded;

    static {
        // Fixed-point sine table, built by stepping a rotation in small increments
        long cosValue = 16777216L;
        long sinValue = 0L;
        long oneMinusCosStep = 1263L;
        long sinStep = 205882L;
        int sineIndex = 0;
        while (sineIndex < 128) {
            // Both updates must use the coordinates from before this step, so the old cosine is
            // kept here before cosValue changes.
            long previousCos = cosValue;
            // Each pass rotates (cosValue, sinValue) by one step in 24-bit fixed point: sinStep is 205882 / 2^24 ≈
            // 0.01227 ≈ sin(π/256), and oneMinusCosStep is 1263 / 2^24 ≈ 1 - cos(π/256). So 128 passes cover a
            // quarter turn, from sinValue = 0 up to about 2^24.
            cosValue -= (oneMinusCosStep * cosValue >> 24) + (sinStep * sinValue >> 24);
            sinValue += (sinStep * previousCos >> 24) - (oneMinusCosStep * sinValue >> 24);
            // Shifting by 8 turns the 24-bit fraction into a 16-bit one (65536 = 1.0). Writing to
            // sineIndex + 1 leaves slot 0 at 0 as sin 0, so entries 0..128 fill all 129 slots.
            AppTHQswcw.sineTable[sineIndex + 1] = (int)(sinValue >> 8);
            ++sineIndex;
        }
        loadProgress = new int[2];
        ioBuffer = new byte[19408];
        loaderStarted = false;
        frameData = new byte[63][];
        fontData = new byte[3][];
        fonts = new Font[3];
        fontViewerFont = -1;
        scrollOffset = 0;
        codeDigitBuffer = -1;
        keyPressedBits = new byte[32];
        keyJustPressedBits = new byte[32];
        deferredReleaseBits = new byte[32];
        pngBuffer = new byte[15369];
        effects = new Effect[4];
        wrappedLineLengths = new short[20];
        threads = new Thread[5];
        systemTexts = new String[5];
        gameState = 0;
        dialogLines = new byte[72][9];
        dialogDelays = new int[72];
        clock = new Stopwatch(null);
        currentScreenId = 0;
        queuedCommand = -1;
        keyMap = new int[6];
        listCommands = new int[16];
        // Starts at the largest int, so the first time recorded is always lower.
        sceneEndTime = Integer.MAX_VALUE;
        AppTHQswcw.switchingScreen = false;
        syncedMenuCommand = -128;
        parentScreens = new int[72];
        byte[] byArray = new byte[]{0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6, 6, 6};
        AppTHQswcw.displayTileMap = new byte[986];
        AppTHQswcw.logicTileMap = new byte[986];
        messageBuffer = new StringBuffer(1000);
        textBuffer = new StringBuffer(1000);
        groupState = new byte[16];
        groupType = new byte[16];
        groupLeader = new byte[16];
        groupStartX = new int[16];
        groupStartY = new int[16];
        groupX = new int[16];
        groupY = new int[16];
        groupSize = new byte[16];
        groupTail = new int[16];
        groupFlags = new int[16];
        groupFlagTick = new int[16];
        groupHeading = new int[16];
        groupAngleToPlayer = new int[16];
        unitState = new int[16];
        unitGroup = new byte[16];
        unitGroupPlace = new int[16];
        nextInGroup = new int[16];
        prevInGroup = new int[16];
        heading = new int[16];
        lastTurnTick = new int[16];
        unitStepX = new int[16];
        unitStepY = new int[16];
        unitTile = new byte[16];
        unitFlags = new int[16];
        unitFlagTick = new int[16];
        recoilTicks = new int[16];
        wanderCount = new int[16];
        lastBlockedTick = new int[16];
        unitHeight = new int[16];
        knockbackStartX = new int[16];
        knockbackStartY = new int[16];
        knockbackX = new int[16];
        knockbackY = new int[16];
        objectKinds = new byte[8];
        objectSprites = new int[8];
        drawOrder = new int[24];
        posX = new int[24];
        posY = new int[24];
        arpeggioTable = new int[11];
        effectKinds = new byte[16];
        effectStartTime = new int[16];
        effectX = new int[16];
        effectY = new int[16];
        effectData = new int[16];
        effectSeed = new int[16];
        // formationRowStart[g] is g(g + 1) / 2, the first index of group g, and group g holds g + 1
        // indices. formationRowOf maps each index 0..14 back to its group. For example, index 7 falls
        // in group 3, which starts at 6.
        formationRowStart = new int[]{0, 1, 3, 6, 10};
        formationRowOf = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        AppTHQswcw.curveTable = new byte[]{5, 25, 100, 10, -100};
        AppTHQswcw.scoreDigits = new char[6];
        lastHealthDots = Integer.MIN_VALUE;
        throwOffsetY = AppTHQswcw.scaleUp(-12);
        AppTHQswcw.cameraZoom = 200;
        transitionTimerArmed = true;
        transitionStopArmed = true;
    }

    private static void handleCommand(String commandName) {
        // Exact, case-sensitive matches only. Any other string is ignored.
        if (commandName.equals("la")) {
            languageIndex = -1;
        } else if (commandName.equals("gd")) {
            AppTHQswcw.resetSettings();
        } else if (commandName.equals("swcwgf")) {
            AppTHQswcw.resetProgress();
        }
    }

    static final void pushPackedPanel(long packedRect, int extraX, int extraY) {
        // Every field is read back unsigned, from 0 to 65535, so a negative value packed in comes
        // back as a large positive one.
        int packedHeight = (int)packedRect & 0xFFFF;
        int packedWidth = (int)(packedRect >> 16) & 0xFFFF;
        // The high two fields hold absolute positions. Taking away the running offsets gives the
        // translation relative to the panel already open, and after the push panelOriginX and
        // panelOriginY equal the packed values again.
        int relativeY = ((int)(packedRect >> 32) & 0xFFFF) - panelOriginY;
        int relativeX = ((int)(packedRect >> 48) & 0xFFFF) - panelOriginX;
        AppTHQswcw.drawPanel(relativeX + extraX, relativeY + extraY, packedWidth, packedHeight, relativeX, relativeY);
    }

    private static void pushTranslate(int panelLeft, int panelTop, int panelW, int panelH) {
        AppTHQswcw.drawPanel(panelLeft, panelTop, panelW, panelH, panelLeft, panelTop);
    }

    static final void popDrawState() {
        drawIndex -= 2;
        // Entries are six ints pushed by drawPanel: x, y, the two offset deltas, width, height.
        // Stepping back 2 skips this entry's own size before reading the deltas and translation in
        // reverse order.
        int poppedDeltaY = drawStateStack[--drawIndex];
        int poppedDeltaX = drawStateStack[--drawIndex];
        int translateY = drawStateStack[--drawIndex];
        int translateX = drawStateStack[--drawIndex];
        // the enclosing panel's size sits just below the popped entry
        int parentHeight = screenHeight = drawStateStack[drawIndex - 1];
        int parentWidth = screenWidth = drawStateStack[drawIndex - 2];
        screenGraphics.translate(-translateX, -translateY);
        AppTHQswcw.setClipRect(screenGraphics, 0, 0, parentWidth, parentHeight);
        panelOriginX -= poppedDeltaX;
        panelOriginY -= poppedDeltaY;
    }

    private static void fillScreen(int fillColor) {
        screenGraphics.setColor(fillColor);
        // Fills the current panel only, in coordinates relative to its translation.
        AppTHQswcw.fillRectPositive(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    private static int drawAlignedString(int n2, String alignedText, int anchorBits) {
        if (alignedText == null) {
            // A null string draws nothing and reports 0.
            return 0;
        }
        int alignX = 0;
        int alignY = 0;
        // anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre, 0x40 baseline
        if ((anchorBits & 8) != 0) {
            alignX = 0 + screenWidth;
        } else if ((anchorBits & 1) != 0) {
            alignX = 0 + (screenWidth >> 1);
        }
        if ((anchorBits & 0x20) != 0) {
            alignY = 0 + screenHeight;
        } else if ((anchorBits & 2) != 0) {
            alignY = 0 + (screenHeight >> 1);
        } else if ((anchorBits & 0x40) != 0) {
            int baselineFont = 1;
            // Baseline anchoring uses font 1's baseline plus the extra offset stored in
            // fontData[1][6].
            alignY = 0 + (fonts[baselineFont].getBaselinePosition() + fontData[baselineFont][6]);
        }
        return AppTHQswcw.drawStringAt(1, alignedText, alignX, alignY, anchorBits);
    }

    private static long packFourShorts(int rectX, int rectY, int rectWidth, int rectHeight) {
        // rectWidth << 16 and rectHeight are int expressions that sign-extend when widened. rectWidth must stay below
        // 0x8000 and rectHeight within 0..0xFFFF, or the upper fields get overwritten.
        return (long)rectX << 48 | (long)rectY << 32 | rectWidth << 16 | rectHeight;
    }

    static final int unpackWidth(long l2) {
        return (int)(l2 >> 16) & 0xFFFF;
    }

    static final int unpackHeight(long l2) {
        return (int)l2 & 0xFFFF;
    }

    private static final void drawPanel(int panelLeft, int panelTop, int panelW, int panelH, int originDeltaX, int originDeltaY) {
        // Pushes one six-int entry onto drawStateStack. 72 slots allow 12 nested panels, and pushing
        // past that throws ArrayIndexOutOfBoundsException.
        drawStateStack[drawIndex++] = panelLeft;
        drawStateStack[drawIndex++] = panelTop;
        drawStateStack[drawIndex++] = originDeltaX;
        drawStateStack[drawIndex++] = originDeltaY;
        drawStateStack[drawIndex++] = panelW;
        screenWidth = panelW;
        drawStateStack[drawIndex++] = panelH;
        screenHeight = panelH;
        screenGraphics.translate(panelLeft, panelTop);
        AppTHQswcw.setClipRect(screenGraphics, 0, 0, panelW, panelH);
        // panelOriginX and panelOriginY add up the nested offsets, so pushPackedPanel can turn absolute
        // packed positions into ones relative to the current panel.
        panelOriginX += originDeltaX;
        panelOriginY += originDeltaY;
    }

    private static void queueDefaultEvent() {
        AppTHQswcw.queueEvent(7, 63, 0, 0);
    }

    static final boolean isSoundOn() {
        // Starts true, since channelEnabled is initialised to {false, true, false}.
        return channelEnabled[1];
    }

    private static final void queueEvent(int eventKind, int eventId, int eventValue, int eventExtra) {
        int packedEvent = AppTHQswcw.packEvent(eventKind, eventId, eventValue, eventExtra);
        // Once 16 events are queued, further events are dropped silently.
        if (eventCount < 16) {
            AppTHQswcw.eventQueue[eventCount++] = packedEvent;
        }
    }

    // type in bits 28-31, id in bits 22-27, value from bit 15, low bits free
    private static final int packEvent(int eventKind, int eventId, int eventValue, int eventExtra) {
        // Fields are not masked, so each argument must fit its width. The type must stay within
        // 0..7, because the >> 28 used to decode it keeps the sign bit. Example: packEvent(7, 63,
        // 0, 0) = 0x7FC00000.
        return eventKind << 28 | eventId << 22 | eventValue << 15 | eventExtra;
    }

    private static final void drawFrame(int scanCount, int matchKind, int matchId) {
        for (int i2 = 0; i2 < scanCount; ++i2) {
            // Clears every matching event among the first scanCount by setting it to 0, where -1 matches
            // any type or any id. Cleared slots stay in place and eventCount does not go down.
            if (matchKind != -1 && (AppTHQswcw.eventQueue[i2] & 0xF0000000) >> 28 != matchKind || matchId != -1 && (AppTHQswcw.eventQueue[i2] & 0xFC00000) >> 22 != matchId) continue;
            AppTHQswcw.eventQueue[i2] = 0;
        }
    }

    private static final void stopSoundPlayers() {
        int n2;
        for (n2 = 0; n2 < 1; ++n2) {
            if (soundPlayers[n2] == null || !soundPlayers[n2].isActive(true)) continue;
            soundPlayers[n2].stop();
        }
        // After stopping the players, channel 1 no longer remembers a track id.
        AppTHQswcw.currentSoundIds[1] = -1;
    }

    private static final void stopSoundsOfType(int stopEvent) {
        int stopTrackId = (stopEvent & 0xFC00000) >> 22;
        int stopKind = (stopEvent & 0xF0000000) >> 28;
        // A channel's stop event is its channel number plus 4, as queued by restartChannelTrack. Id 63 stops
        // every track on that channel. The channel must be 0..2 to index currentSoundIds.
        int stopChannel = stopKind - 4;
        for (int i2 = 0; i2 < 1; ++i2) {
            if (soundPlayers[i2] == null || !soundPlayers[i2].isActive(true) || soundPlayers[i2].getTrack().getChannel() != stopChannel || stopTrackId != 63 && soundPlayers[i2].getTrack().getId() != stopTrackId) continue;
            soundPlayers[i2].stop();
        }
        // Channel 0 keeps its remembered id. Only the other channels are marked as idle.
        if (stopChannel != 0) {
            currentSoundIds[stopChannel] = -1;
        }
    }

    private static void loadSoundTable() {
        if (!audioLoaded) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                dataInputStream.skipBytes(3);
                int trackCount = dataInputStream.readUnsignedByte();
                // byteOffset tracks the byte offset in the resource: 3 skipped bytes plus the count byte
                // gives 4.
                int byteOffset = 4;
                for (int i2 = 0; i2 < trackCount; ++i2) {
                    // Each entry starts with a presence flag. Absent entries take up only that one
                    // byte, and their slot stays null.
                    ++byteOffset;
                    if (!dataInputStream.readBoolean()) continue;
                    boolean trackLoops = dataInputStream.readBoolean();
                    int trackChannel = dataInputStream.readUnsignedByte();
                    int trackFormat = dataInputStream.readUnsignedByte();
                    int trackPriority = dataInputStream.readUnsignedByte();
                    boolean trackReserved = dataInputStream.readBoolean();
                    byte sharedEntry = dataInputStream.readByte();
                    // Six bytes in total: two booleans and four single bytes.
                    byteOffset+=6;
                    int dataEntry = sharedEntry;
                    if (sharedEntry == -1) {
                        dataEntry = i2;
                    }
                    // An entry with its own data records the offset of its length prefix. For
                    // example, if the first entry is present, its offset is 4 + 1 + 6 = 11, the
                    // length takes bytes 11-14, and the data starts at 15.
                    int trackDataOffset = byteOffset;
                    if (dataEntry != i2) {
                        // A shared entry reuses the offset of the entry it names. That entry must
                        // come earlier in the table, otherwise trackInfos[dataEntry] is still null and the
                        // exception ends the whole scan.
                        trackDataOffset = trackInfos[dataEntry].getDataOffset();
                    }
                    trackInfos[i2] = new TrackInfo(i2, trackChannel, trackFormat, trackPriority, trackLoops, trackReserved, dataEntry, trackDataOffset);
                    if (sharedEntry != -1) continue;
                    int dataLength = dataInputStream.readInt();
                    dataInputStream.skipBytes(dataLength);
                    byteOffset += dataLength + 4;
                }
                dataInputStream.close();
                for (int i3 = 0; i3 < 1; ++i3) {
                    soundPlayers[i3] = new SequenceSoundPlayer();
                }
            }
            catch (Exception exception) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
            // Set even when reading failed, so the table is never read twice. Entries after a
            // failure stay null.
            audioLoaded = true;
        }
    }

    private static final boolean isSoundPending(int ownerIndex, int entryIndex) {
        if (AppTHQswcw.cacheSlots[entryIndex] == null && trackInfos[entryIndex] != null && trackInfos[entryIndex].getDataEntry() == ownerIndex) {
            return true;
        }
        return false;
    }

    // Loads one entry per call; later entries that share its data get the same object
    private static boolean loadNextSound() {
        if (loadIndex < 20) {
            int n2;
            int n3;
            Object soundData;
            boolean neededNow = AppTHQswcw.isSoundSelected(loadIndex);
            // needsData means this entry is needed for currentStamp and holds nothing yet. neededLater means
            // some later empty entry has a getDataEntry() equal to this index and needs the same
            // data.
            boolean needsData = AppTHQswcw.cacheSlots[loadIndex] == null && neededNow;
            n2 = loadIndex;
            boolean neededLater = false;
            for (n3 = n2 + 1; n3 < 20; ++n3) {
                if (!AppTHQswcw.isSoundPending(n2, n3)) continue;
                neededLater = true;
                break;
            }
            if (needsData || neededLater) {
                // If only a later entry needs the data and this slot already holds it, that object
                // is reused and nothing is read. Reading again would break the forward-only stream
                // position.
                if (!needsData && (!neededLater || AppTHQswcw.cacheSlots[loadIndex] != null)) {
                    n3 = loadIndex;
                    soundData = AppTHQswcw.cacheSlots[n3];
                } else {
                    n3 = loadIndex;
                    soundData = AppTHQswcw.readSoundData(trackInfos[n3]);
                }
                if (needsData) {
                    n3 = loadIndex;
                    AppTHQswcw.cacheSlots[n3] = soundData;
                }
                if (neededLater) {
                    // Gives the one object to every later entry that shares it, so each block of
                    // data is read at most once.
                    for (n3 = loadIndex + 1; n3 < 20; ++n3) {
                        if (!AppTHQswcw.isSoundPending(loadIndex, n3)) continue;
                        AppTHQswcw.cacheSlots[n3] = soundData;
                    }
                }
            }
            if (neededNow) {
                n3 = 1;
                // loadProgress[1] counts the entries this stamp needs, which gives loading progress.
                loadProgress[n3] = loadProgress[n3] + 1;
            }
            ++loadIndex;
        }
        // Once all 20 entries are done, the stream is closed and every later call just returns
        // true.
        if (loadIndex == 20) {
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
        byte[] soundBytes;
        try {
            // The stream only moves forward. streamPosition holds the current position, so entries must
            // be read in increasing offset order, and the skip takes the difference. After the
            // read, the position is the offset plus the 4-byte length plus the data.
            dataStream.skipBytes(trackInfo.getDataOffset() - streamPosition);
            int soundLength = dataStream.readInt();
            soundBytes = new byte[soundLength];
            AppTHQswcw.readFully(dataStream, soundBytes, 0, soundLength);
            streamPosition = trackInfo.getDataOffset() + 4 + soundLength;
            return soundBytes;
        }
        catch (Exception exception) {
            // On any read failure null is returned, and that null gets cached like real data.
            return null;
        }
    }

    static final void restartChannelTrack(int soundChannel) {
        // Only channels 1 and 2 can be restarted this way. Nothing happens if the channel has no
        // remembered id, no track info, or no active player.
        if (soundChannel != 1 && soundChannel != 2) {
            return;
        }
        int rememberedTrack = currentSoundIds[soundChannel];
        if (rememberedTrack == -1) {
            return;
        }
        TrackInfo trackInfo = trackInfos[rememberedTrack];
        if (trackInfo == null) {
            return;
        }
        Playback trackPlayer = AppTHQswcw.findSoundPlayer(rememberedTrack);
        if (trackPlayer == null) {
            return;
        }
        int playerLevel = trackPlayer.getLevel();
        // The stop event is queued before the start event, so it sits earlier in eventQueue than
        // the start that follows it.
        AppTHQswcw.queueEvent(soundChannel + 4, 63, 0, 0);
        if (trackInfo.isLooping()) {
            AppTHQswcw.queueEvent(soundChannel + 1, rememberedTrack, playerLevel, 0);
        }
    }

    private static boolean isSoundSelected(int soundEntry) {
        // True only when the entry exists and its bit from readEntry(7, soundEntry, 0) overlaps
        // currentStamp. It does not check whether any data has been cached.
        if (trackInfos[soundEntry] != null && (AppTHQswcw.readTableCell(7, soundEntry, 0) & currentStamp) != 0) {
            return true;
        }
        return false;
    }

    private static final Playback findSoundPlayer(int trackNumber) {
        for (int i2 = 0; i2 < 1; ++i2) {
            // Returns the first active player whose track getId() equals trackNumber, or null. There is
            // currently one player slot.
            if (soundPlayers[i2] == null || soundPlayers[i2].getTrack() == null || soundPlayers[i2].getTrack().getId() != trackNumber || !soundPlayers[i2].isActive(true)) continue;
            return soundPlayers[i2];
        }
        return null;
    }

    private static final void setChannelEnabled(boolean enabled, int channel) {
        // Only a change of state does anything, so repeated calls keep the saved value.
        if (enabled != channelEnabled[channel]) {
            channelEnabled[channel] = enabled;
            if (enabled) {
                if (savedChannelLevels[channel] != 0) {
                    // Enabling restores the value saved on the last disable, or 1 if none was
                    // saved.
                    channelLevels[channel] = savedChannelLevels[channel];
                } else {
                    channelLevels[channel] = 1;
                }

                if (channel != 0) {
                    for(int index = 0; index < 1; ++index) {
                        if (soundPlayers[0] != null && soundPlayers[0].getTrack() != null && soundPlayers[0].getTrack().getChannel() == channel) {
                            soundPlayers[0].restart();
                            channelTriggered[channel] = true;
                        }
                    }

                    return;
                }
            } else {
                // Disabling saves the current value in savedChannelLevels so that a later enable can
                // restore it.
                savedChannelLevels[channel] = channelLevels[channel];
                channelLevels[channel] = 0;
                if (channel == 0) {
                    queueEvent(4, 63, 0, 0);
                } else {
                    for(int index = 0; index < 1; ++index) {
                        if (soundPlayers[0] != null && soundPlayers[0].getTrack() != null && soundPlayers[0].getTrack().getChannel() == channel) {
                            soundPlayers[0].suspend(false);
                            channelTriggered[channel] = false;
                        }
                    }

                }
            }
        }
    }

    private static String getString(int index) {
        // A negative index returns null instead of throwing.
        return index < 0 ? null : labels[index];
    }

    private static String getLabel(int index) {
        // Indexes from 63 up go to getExtraString counting from 1, so 63 gives 1. Lower ones are
        // shifted by 37, so 0 reads labels[37].
        return index >= 63 ? getSystemText(index + 1 - 63) : labels[index + 37];
    }

    private static void loadStringTable() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/swcw" + languageCode));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            // The header is three skipped bytes plus a two-byte count, so the first record starts
            // at byte 5.
            int offset = 5;

            for(int i = 0; i < count; ++i) {
                int id = stream.readUnsignedShort();
                offset += 2;
                // The stored offset points at the record's length field, not at its id. For the
                // first record the id fills bytes 5 and 6, so its offset is 7. An offset of 0
                // therefore means no record, and countLoadable and advanceIndex rely on that.
                labelOffsets[id] = offset;
                int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += length + 2;
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    private static int countLoadable() {
        int count = 0;

        for(int i = 0; i < 147; ++i) {
            // Entries whose bit is not set in currentStamp are dropped. The count covers only
            // selected, still missing strings that have an offset.
            if ((readTableCell(5, i, 0) & currentStamp) != 0) {
                if (labels[i] == null && labelOffsets[i] != 0) {
                    ++count;
                }
            } else {
                labels[i] = null;
            }
        }

        return count;
    }

    private static void openResource() {
        // This does nothing while a read is in progress, so repeated calls continue the read
        // rather than restart it.
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/swcw" + languageCode));
            streamPosition = 0;
            loadIndex = -1;
            advanceIndex();
        }

    }

    // Reads the next missing string; returns true once the whole table has been read.
    private static boolean loadNextString() {
        boolean loaded = false;
        while (loadIndex < 147 && !loaded) {
            try {
                // The stream only moves forward. streamPosition is the byte position already consumed,
                // so this skip works only while offsets grow with loadIndex, which means ids
                // must appear in ascending order in the file.
                dataStream.skipBytes(labelOffsets[loadIndex] - streamPosition);
                int length = dataStream.readUnsignedShort();
                if (labels[loadIndex] == null) {
                    // The record body is decoded by readUTF, which reads its own two-byte length
                    // first. The streamPosition set below still lands just past the whole record.
                    labels[loadIndex] = dataStream.readUTF();
                    ++loadProgress[1];
                    loaded = true;
                } else {
                    dataStream.skipBytes(length);
                }

                streamPosition = labelOffsets[loadIndex] + 2 + length;
                advanceIndex();
            } catch (Exception e) {
            }
        }

        // The stream is closed only after the last index. Until then, each call resumes where the
        // previous one stopped.
        if (loadIndex == 147) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }
    }

    private static void advanceIndex() {
        ++loadIndex;

        // Unselected entries and ids without a record are skipped.
        while(loadIndex < 147 && ((readTableCell(5, loadIndex, 0) & currentStamp) == 0 || labelOffsets[loadIndex] == 0)) {
            ++loadIndex;
        }

    }

    // Loads every string and checks each one against its layout box, collecting the failures.
    private static void buildReport() {
        // A second call clears the report and redraws, so calls alternate between showing and
        // hiding it.
        if (report != null) {
            report = null;
            requestRedraw(true);
        } else {
            int savedStamp = currentStamp;
            // A stamp of -1 has every bit set, so every string that has an offset is selected and
            // loaded for checking.
            currentStamp = -1;
            countLoadable();
            openResource();

            while(!loadNextString()) {
            }

            StringBuffer result = new StringBuffer();
            StringBuffer entry = new StringBuffer();

            try {
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
                short id = stream.readShort();

                // The check table ends at id -1.
                while(id != -1) {
                    byte count = stream.readByte();
                    entry.setLength(0);

                    for(int index = 0; index < count; ++index) {
                        byte kind = stream.readByte();
                        int layoutId = stream.readUnsignedByte();
                        byte bodyFont = stream.readByte();
                        // Items of a nonzero kind carry one more byte, which the check ignores.
                        if (kind != 0) {
                            stream.readByte();
                        }
                        // Header and body font are always the same here, so both font checks use
                        // one font.
                        byte headerFont = bodyFont;
                        String text = getString(id);
                        if (text != null) {
                            int status = 0;
                            boolean longText = kind == 2;
                            boolean multiLine = kind != 0;
                            long bounds;
                            switch(layoutId) {
                                case 5:
                                    bounds = Layout.fullScreenRect;
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 33:
                                case 34:
                                case 36:
                                case 37:
                                case 39:
                                case 40:
                                default:
                                    bounds = -1L;
                                    break;
                                case 9:
                                    bounds = Layout.layoutRect03;
                                    break;
                                case 11:
                                    bounds = Layout.mapAreaRect;
                                    break;
                                case 16:
                                    bounds = Layout.labelRowRect;
                                    break;
                                case 25:
                                    bounds = Layout.lowerTextRect;
                                    break;
                                case 32:
                                    bounds = Layout.layoutRect16;
                                    break;
                                case 35:
                                    bounds = Layout.mainTextRect;
                                    break;
                                case 38:
                                    bounds = Layout.layoutRect18;
                            }

                            // The low 16 bits hold the height limit and the next 16 bits the width
                            // limit. Unknown layouts get -1, which gives 65535 for both, so their
                            // size checks pass for any realistic text.
                            int maxHeight = (int)bounds & '\uffff';
                            int maxWidth = (int)(bounds >> 16) & '\uffff';
                            if (fontData[headerFont][0] == 1 && hasUnsupportedChar(text, headerFont)) {
                                status = 2;
                            } else if (fontData[bodyFont][0] == 1 && hasUnsupportedChar(text, bodyFont)) {
                                status = 2;
                            } else {
                                int check;
                                if (multiLine) {
                                    if (!longText && (check = measureFit(maxWidth, maxHeight, text, headerFont, bodyFont)) > maxHeight) {
                                        status = 5;
                                    } else if ((check = wrapCheck(text, maxWidth, headerFont, bodyFont, longText)) != 0) {
                                        status = check;
                                    } else {
                                        int fontHeight = getFontHeight(text.indexOf("{h}") >= 0 ? headerFont : bodyFont);
                                        if (fontHeight > maxHeight && maxHeight > 0) {
                                            status = 5;
                                        } else {
                                            status = 0;
                                        }
                                    }
                                } else if (measureText(bodyFont, text) > maxWidth && maxWidth > 0) {
                                    status = 4;
                                } else if (getFontHeight(bodyFont) > maxHeight && maxHeight > 0) {
                                    status = 5;
                                } else {
                                    status = 0;
                                }
                            }

                            // Status codes are 2 for a character the font lacks, 3 for a wrap not
                            // at a break character, 4 for too wide, 5 for too tall and 6 for too
                            // many lines. The report reads "id=index:status,..." with the ids
                            // joined by "; ".
                            if (status != 0) {
                                if (entry.length() != 0) {
                                    entry.append(",");
                                }

                                entry.append(index);
                                entry.append(":");
                                entry.append(status);
                            }
                        }
                    }

                    if (entry.length() != 0) {
                        if (result.length() != 0) {
                            result.append("; ");
                        }

                        result.append(id);
                        result.append("=");
                        result.append((Object) entry);
                    }

                    id = stream.readShort();
                }

                stream.close();
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            // Restoring the stamp and loading again makes countLoadable drop the strings this
            // stamp does not select. This leaves the table as it was before the check.
            currentStamp = savedStamp;
            countLoadable();
            openResource();

            while(!loadNextString()) {
            }

            report = result.toString();
        }
    }

    private static void drawReport(Graphics g, int width, int height) {
        if (report != null) {
            if (report.length() > 0) {
                // Failures are listed as white text on red. An empty report paints the top half
                // green instead.
                g.setColor(16711680);
                fillRectPositive(g, 0, 0, width, height);
                g.setColor(16777215);
                int length = report.length();
                Font font = g.getFont();
                int start = 0;
                int line = 0;
                int lineHeight = font.getHeight();

                while (start < length) {
                    // wrap at the last space that still fits the width
                    int lineLength = length - start;
                    int space = report.indexOf(32, start);
                    if (space >= 0) {
                        // The line grows one word at a time while it fits. If the first word is
                        // already too wide, the rest of the text is drawn on one line.
                        while (font.substringWidth(report, start, space - start) < width && space < length) {
                            lineLength = space - start + 1;
                            space = report.indexOf(32, space + 1);
                            if (space < 0) {
                                space = length;
                                if (font.substringWidth(report, start, space - start) < width) {
                                    lineLength = length - start;
                                    break;
                                }
                            }
                        }
                    }

                    g.drawSubstring(report, start, lineLength, 0, line * lineHeight, 0);
                    start += lineLength;
                    ++line;
                }

            } else {
                g.setColor(65280);
                fillRectPositive(g, 0, 0, width, height >> 1);
            }
        }
    }

    private static final int wrapCheck(String text, int maxWidth, int headerFont, int bodyFont, boolean longText) {
        int length = text.length();
        int pos = 0;
        int breakState = -1;
        int lineCount = 0;

        int segment;
        for(; pos < length; pos += segment) {
            breakState = pickLineFont(breakState, text, pos, headerFont, bodyFont);
            segment = findLineBreak(breakState, maxWidth, text, pos);
            // A zero-length segment means nothing fits, and the check stops there without a
            // status.
            if (segment == 0) {
                break;
            }

            ++lineCount;
            if (pos + segment >= length) {
                break;
            }

            char last = text.charAt(pos + segment - 1);
            // A wrapped line must end in a space, hyphen, soft hyphen (173), zero-width space
            // (8203) or '|'. Otherwise the text was split inside a word and status 3 is returned.
            if (last != ' ' && last != '-' && last != 173 && last != 8203 && last != '|') {
                return 3;
            }
        }

        // Long texts (kind 2) may take up to 156 lines and others up to 20; more lines give status
        // 6.
        if ((!longText || lineCount <= 156) && (longText || lineCount <= 20)) {
            return 0;
        } else {
            return 6;
        }
    }

    private static int signum(int value) {
        return value == 0 ? 0 : (value < 0 ? -1 : 1);
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int clamp(int value, int low, int high) {
        return value < low ? low : (value > high ? high : value);
    }

    private static int cosLookup(int angle, int scale) {
        // Adding 128, a quarter turn, turns the sine into a cosine.
        return sinLookup(angle + 128, scale);
    }

    // 512 steps per turn, 16.16 fixed point quarter-wave table
    private static int sinLookup(int angle, int scale) {
        // Masking with 511 wraps any angle, negatives included, into one turn. For example, 300
        // lies in quarter 2 and reads -table[44], while 600 wraps to 88 and reads table[88]. The
        // table needs indices 0 to 128, hence its 129 entries.
        angle &= 511;
        long value = 0L;
        switch(angle >> 7) {
            case 0:
                value = sineTable[angle];
                break;
            case 1:
                value = sineTable[256 - angle];
                break;
            case 2:
                value = -sineTable[angle - 256];
                break;
            case 3:
                value = -sineTable[512 - angle];
        }

        // The product is kept in a long so that table value times scale cannot overflow before the
        // shift.
        return (int)(value * (long)scale >> 16);
    }

    private static int randomBelow(int bound) {
        // bound must be positive.
        return abs(Stopwatch.nextRandom()) % bound;
    }

    // Replaces the "{N}" placeholder whose number matches index with value.
    private static void replaceTokens(StringBuffer buffer, int index, String value) {
        for(int pos = 0; pos < buffer.length(); ++pos) {
            if (buffer.charAt(pos) == '{') {
                int number = 0;
                int cursor = pos + 1;

                // At most three digits are read, so "{1234}" is never replaced. An empty "{}"
                // counts as number 0.
                while(cursor < pos + 5 && cursor < buffer.length()) {
                    int digit = buffer.charAt(cursor) - 48;
                    if (digit < 0 || digit >= 10) {
                        if (digit == '}' - 48 && number == index) {
                            ++cursor;
                            buffer.delete(pos, cursor);
                            buffer.insert(pos, value);
                            // This moves past the inserted value, so placeholders inside it are
                            // not expanded.
                            pos += value.length() - 1;
                        }
                        break;
                    }

                    number = number * 10 + digit;
                    ++cursor;
                }
            }
        }

    }

    private static String splitField(String text, int field, char separator) {
        int length = text.length();
        int start = 0;

        while(start < length - 1) {
            // Fields are split at commas and counted from 0. The scan stops when fewer than two
            // characters remain, so a field past the end, an empty last field or a one-character
            // text gives null.
            int end = text.indexOf(44, start);
            if (end == -1) {
                end = length;
            }

            if (field == 0) {
                return text.substring(start, end);
            }

            --field;
            start = end + 1;
        }

        return null;
    }

    private static int dirX(int keys) {
        // Bit 2 adds +1 and bit 8 adds -1, so both pressed together cancel to 0. dirY does the
        // same with bits 4 and 1.
        return ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
    }

    private static int dirY(int keys) {
        return ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
    }

    private static boolean stepLoader(int key) {
        // The first call resets progress and starts worker 1. Later calls return false while that
        // thread is busy, and return true once after done is set. Call this every frame until it
        // returns true.
        if (!busy) {
            busy = true;
            done = false;
            requestedStamp = key;
            requestedEntries = null;
            loadProgress[0] = 1;
            loadProgress[1] = 0;
        } else {
            if (!isLoaderIdle(1)) {
                return false;
            }

            if (done) {
                busy = false;
                return true;
            }
        }

        // If the worker stopped without setting done, it is started again.
        startThread(1, 1);
        return false;
    }

    private static int readResource(String path) {
        int count = 0;

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // At most 19408 bytes are read into ioBuffer. The method returns the count read, or 0
            // if the resource cannot be read.
            count = readFully(stream, ioBuffer, 0, 19408);
            stream.close();
        } catch (Exception e) {
        }

        return count;
    }

    private static int readResourceEntry(String path, int entry, boolean unused) {
        int size = 0;

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            size = stream.readUnsignedShort();

            // The file is a run of entries, each a two-byte size followed by that many bytes, and
            // it ends at size 0. The method returns the size of the chosen entry, or 0 when the
            // list ends first.
            for(int index = 0; size > 0; ++index) {
                if (index == entry) {
                    readFully(stream, ioBuffer, 0, size);
                    break;
                }

                stream.skipBytes(size);
                size = stream.readUnsignedShort();
            }

            stream.close();
        } catch (Exception e) {
        }

        return size;
    }

    private static int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        int read = 0;

        do {
            total += read;
            // read may return fewer bytes than asked for. The loop continues until the length is
            // reached or a read returns -1 or 0, so a result below length means the stream ran
            // out.
            read = stream.read(buffer, offset + total, length - total);
        } while(total < length && read > 0);

        return total;
    }

    private static void drawFrame(Graphics g, int frameId, int x, int y) {
        drawFrameAt(g, frameId, x, y, 0);
    }

    private static void drawFrameAt(Graphics g, int frameId, int x, int y, int time) {
        int drawX = x + frameData[frameId][4];
        int drawY = y + frameData[frameId][5];
        int tileWidth = frameTileWidth(frameId);
        int tileHeight = frameTileHeight(frameId);
        byte anchor = frameData[frameId][2];
        int slots = frameSlots(frameId);
        int duration;
        if ((frameData[frameId][3] & 128) != 0) {
            // Bit 7 multiplies the low seven bits by ten: 0x83 gives 30, while 0x03 gives 3.
            duration = (frameData[frameId][3] & 127) * 10;
        } else {
            duration = frameData[frameId][3] & 127;
        }

        int tile = time;
        byte slotFlag = 0;
        if (slots > 0) {
            // Slot records are 4 bytes each from byte 9: tile, flag, x offset and y offset. With
            // duration 30 and 3 slots, time 95 gives 95 / 30 = 3 and 3 % 3 = 0, so the first slot
            // at offset 9 is used. The duration must be nonzero whenever slots exist.
            int offset = 9 + (time / duration % slots << 2);
            slotFlag = frameData[frameId][offset + 1];
            drawX += frameData[frameId][offset + 2];
            drawY += frameData[frameId][offset + 3];
            tile = frameData[frameId][offset + 0] & 255;
        }

        boolean tiled = false;
        Image image = null;
        // Frames with more than three bytes of pair data, meaning at least two pairs, load no
        // image and are never tiled.
        if (frameData[frameId].length > 9 + (slots << 2) + 2 + 3) {
            tiled = false;
        } else {
            if (frameId == 2) {
                image = loadImage("/title.png");
            } else if (frameId == -1) {
                image = loadImage("/word.png");
            } else {
                image = getImage(frameId, 0);
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // A frame is cut from a sheet only if it has a tile size and the image is larger than
            // one tile in both orientations, the rotated one included.
            if (tileWidth == 0 || tileHeight == 0 || (width <= tileWidth && height <= tileHeight) || (height <= tileWidth && width <= tileHeight)) {
                tiled = false;
            } else {
                tiled = true;
            }
        }

        if (tiled) {
            // drawImage below uses anchor 20 (TOP | LEFT), so the frame's RIGHT (8), HCENTER (1),
            // BOTTOM (32) and VCENTER (2) bits are applied by hand.
            if ((anchor & 8) > 0) {
                drawX -= tileWidth;
            } else if ((anchor & 1) > 0) {
                drawX -= tileWidth >> 1;
            }

            if ((anchor & 32) > 0) {
                drawY -= tileHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= tileHeight >> 1;
            }

            // draw one tile of the sheet by clipping to it
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int sheetWidth = image.getWidth();
            int sheetHeight = image.getHeight();
            int columns = sheetWidth / tileWidth;
            int sourceX = tile % columns * tileWidth;
            // Rows wrap modulo the sheet height, so a tile number past the last row starts again
            // at the top.
            int sourceY = tile / columns * tileHeight % sheetHeight;
            int left = max(drawX, clipX);
            int top = max(drawY, clipY);
            // The clip is intersected with the caller's clip rather than replaced, and it is
            // restored afterwards. Only the one tile inside the old clip is drawn.
            setClipRect(g, left, top, min(drawX + tileWidth, clipX + clipWidth) - left, min(drawY + tileHeight, clipY + clipHeight) - top);
            g.drawImage(image, drawX - sourceX, drawY - sourceY, 20);
            setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        } else {
            Image frameImage;
            if (frameId == 2) {
                frameImage = loadImage("/title.png");
            } else if (frameId == -1) {
                frameImage = loadImage("/word.png");
            } else {
                frameImage = getImage(frameId, tile);
            }

            // A nonzero slot flag hides the frame on this path, while the tiled path draws
            // regardless of it.
            if (slotFlag == 0) {
                g.drawImage(frameImage, drawX, drawY, anchor);
            }

        }
    }

    private static int frameSlots(int frameId) {
        return frameData[frameId][8] & 255;
    }

    private static int frameTileWidth(int frameId) {
        return frameData[frameId][6] & 255;
    }

    private static int frameTileHeight(int frameId) {
        return frameData[frameId][7] & 255;
    }

    private static Image getImage(int frameId, int tile) {
        int imageIndex = readEntryAt(frameId, tile);
        return images[imageIndex];
    }

    private static void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            frameHeaders = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            images = new Image[imageCount];

            for(int i = 0; i < imageCount; ++i) {
                byte[] header = new byte[5];
                // Bytes 2 to 4 come from the file. Bytes 0 and 1 are filled below from the head of
                // each frame that uses this image.
                readFully(stream, header, 2, 3);
                frameHeaders[i] = header;
            }

            int frameCount = stream.readUnsignedShort();
            stream.readByte();

            for(int i = 0; i < frameCount; ++i) {
                byte[] head = new byte[8];
                readFully(stream, head, 0, 8);
                int slotCount = stream.readByte() & 255;
                byte[] slots = new byte[slotCount * 4];
                readFully(stream, slots, 0, slotCount * 4);
                int pairCount = stream.readUnsignedShort();
                byte[] pairs = new byte[pairCount << 1];
                readFully(stream, pairs, 0, pairCount << 1);
                // layout: 8-byte head, slot count, slots, pair count (2 bytes), pairs
                byte[] frame = new byte[9 + slotCount * 4 + 2 + (pairCount << 1)];
                frameData[i] = frame;
                System.arraycopy(head, 0, frame, 0, 8);
                frame[8] = (byte)slotCount;
                System.arraycopy(slots, 0, frame, 9, slotCount * 4);
                frame[9 + slotCount * 4] = (byte)(pairCount >> 8);
                frame[9 + slotCount * 4 + 1] = (byte)pairCount;
                System.arraycopy(pairs, 0, frame, 9 + slotCount * 4 + 2, pairCount << 1);
                // Every image a frame refers to takes that frame's first two head bytes. An image
                // shared by several frames keeps the values of the last one.
                int entries = readFrameEntryCount(i);

                for(int n = 0; n < entries; ++n) {
                    int imageIndex = readEntryAt(i, n);
                    frameHeaders[imageIndex][0] = head[0];
                    frameHeaders[imageIndex][1] = head[1];
                }
            }

            int paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];

            for(int i = 0; i < paletteCount; ++i) {
                // Each palette entry is three bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] colors = new byte[size];
                readFully(stream, colors, 0, size);
                palettes[i] = colors;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    private static boolean finishLoading() {
        // Frames are loaded until one succeeds or all chunks are done. The method returns true,
        // after closing the stream, once loadIndex reaches imageCount.
        for(boolean loaded = false; loadIndex < imageCount && !loaded; loaded = loadNextFrame()) {
        }

        if (loadIndex == imageCount) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }
    }
	
	/** 加载下一帧图片，成功解码并缓存时返回true */
	private static boolean loadNextFrame() {
		boolean result = false;

		try {
			if (dataStream == null) { // 若流未初始化，打开文件并跳过头部信息
				// Frames must be requested in index order starting at 0. The stream is read only
				// forward, so its position must match loadIndex. The first 5 bytes of the
				// resource are a header that is skipped.
				dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + 'i' + 'm' + 'a' + 'g' + 'e' + 's'));
				dataStream.skipBytes(5);
			}
			
			int currentGroup = readFrameGroup(loadIndex);
			// Frames that share bytes 3-4 of their header form a group with one width, height and
			// pixel block. pixelBlockPending means the previous group's block has not been read yet, so its
			// width times height bytes are skipped to reach the next group.
			if (loadIndex != 0 && currentGroup != readFrameGroup(loadIndex - 1)) {
				pixelsBuffered = false;
				if (pixelBlockPending) {
					// 读取宽度、高度，并跳过对应的数据
					pixelWidth = dataStream.readUnsignedShort();
					pixelHeight = dataStream.readUnsignedShort();
					int skip = pixelWidth * pixelHeight;
					dataStream.skipBytes(skip);
				}
				pixelBlockPending = true;
			}
			
			// If an earlier frame in the same run was decoded while pixelsBuffered is set, pixelData
			// still holds this group's pixels. The block is then not read again.
			boolean decoded = hasDecodedBefore(currentGroup, loadIndex);
			if (imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
				// 该帧需要加载且尚未缓存
				pixelBlockPending = false;
				boolean decodedFlag = decoded;

				byte[] frameHeader = frameHeaders[loadIndex];
				// Bytes 0-1 are a big-endian colour table index and byte 2 is passed to the
				// decoder. For example, 0x01 0x02 gives index 258.
				int paletteIndex = ((frameHeader[0] & 0xFF) << 8) | (frameHeader[1] & 0xFF);
				int frameOrientation = frameHeader[2] & 0xFF;

				if (!decodedFlag) {
					pixelWidth = dataStream.readUnsignedShort(); // 获取像素宽度
					pixelHeight = dataStream.readUnsignedShort(); // 获取像素高度
					pixelsBuffered = true;
					// pixelData shares the ioBuffer buffer. Anything else that writes ioBuffer,
					// such as loadRecord, replaces these pixels. The buffer must hold at least
					// width times height bytes.
					pixelData = ioBuffer;
					readFully(dataStream, pixelData, 0, pixelWidth * pixelHeight); // 从自定义图片获取数据
				}

				byte[] colors = palettes[paletteIndex]; // 颜色数据

				byte[] imageBytes = pixelData; // 图片数据
				int imageWidth = pixelWidth; // 宽度
				int imageHeight = pixelHeight; // 高度

				// The encoded image is built in pngBuffer, and only its first imageLength bytes
				// are passed to createImage.
				int imageLength = encodePng(pngBuffer, imageBytes, imageWidth, imageHeight, colors, frameOrientation);
				
				Image image = Image.createImage(pngBuffer, 0, imageLength);

				loadProgress[1]++;

				images[loadIndex] = image; // 缓存解码后的图片
				result = true;
			}

		} catch (Exception e) {
		}
		// The index advances even when decoding throws, so a failed frame is skipped and the call
		// returns false.
		loadIndex++;
		
		return result;
	}
	
	/**
	 * Walks back through consecutive frames with the same header, stopping at the first cached
	 * one. It is false whenever pixelsBuffered is clear.
	 */
	private static boolean hasDecodedBefore(int groupKey, int index) {
		if (!pixelsBuffered || index <= 0 || groupKey != readFrameGroup(index - 1)) {
			return false;
		}
		if (images[index - 1] != null) {
			return true;
		}

		return hasDecodedBefore(groupKey, index - 1);
	}
	
	private static int readFrameGroup(int index) {
		byte[] hdr = frameHeaders[index];
		return ((hdr[3] & 0xFF) << 8) | (hdr[4] & 0xFF);
	}

	private static int readFrameEntryCount(int index) {
		byte[] data = frameData[index];
		// The entry table starts after 9 fixed bytes plus 4 bytes per slot. For example, 2 slots
		// gives offset 17. The table is a 2-byte count followed by 2-byte values.
		int offset = 9 + (frameSlots(index) << 2);
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static int readEntryAt(int index, int pos) {
		byte[] data = frameData[index];
		int offset = 9 + (frameSlots(index) << 2);
		// pos wraps modulo the entry count, so any non-negative pos is valid. A count of 0 throws
		// ArithmeticException.
		int entryOffset = offset + 2 + ((pos % (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF))) << 1);
		return ((data[entryOffset] & 0xFF) << 8) | (data[entryOffset + 1] & 0xFF);
	}

	private static int drawStringAt(int fontIndex, String text, int x, int y, int anchor) {
		return drawTextRun(fontIndex, screenGraphics, text, 0, text.length(), x, y, anchor);
	}
	
	private static int drawTextRun(int fontIndex, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] fd = fontData[fontIndex];
		int color = ((fd[2] & 0xFF) << 16) | ((fd[3] & 0xFF) << 8) | (fd[4] & 0xFF);
		g.setColor(color);
		Font font = fonts[fontIndex];
		g.setFont(font);
		int faceColor = (fontIndex == 1) ? 0xFFFFFF : 0xFFFF00;
		// Graphics.VCENTER (2) is not accepted for text, so it is swapped for TOP (16). The y
		// position is shifted up by half the font height to centre the text instead. For example,
		// height 16 at y 100 gives 95.
		if ((anchor & 2) != 0) {
			anchor ^= 2;
			anchor |= 16;
		}
		
		int baseline = y - (getFontHeight(fontIndex) / 2) + 3;
		boolean isString = text instanceof String;
		// Byte 5 is a signed extra gap between characters. When it is non-zero, characters are
		// drawn one at a time so the gap can be added.
		int spacing = fd[5];
		if (spacing != 0) {
			int startX = x;
			for(int i = 0; i < length; i++) {
				char c = isString ? ((String)text).charAt(start) : ((char[])text)[start];
				// Each glyph is drawn four times at diagonal 1-pixel offsets in 0xFF, then once on
				// top, which gives an outline.
				g.setColor(0xFF);
				g.drawChar(c, x - 1, baseline - 1, anchor);
				g.drawChar(c, x - 1, baseline + 1, anchor);
				g.drawChar(c, x + 1, baseline - 1, anchor);
				g.drawChar(c, x + 1, baseline + 1, anchor);
				g.setColor(faceColor);
				g.drawChar(c, x, baseline, anchor);
				x += (font.charWidth(c) + spacing);
				start++;
			}
			// The gap after the last character is not counted. For example, 3 characters 6 wide
			// with spacing 1 advance x by 21 and return 20.
			return (x - startX) - spacing;
		}
		if (isString) {
			String s = (String) text;
			g.setColor(0xFF);
			g.drawSubstring(s, start, length, x - 1, baseline - 1, anchor);
			g.drawSubstring(s, start, length, x - 1, baseline + 1, anchor);
			g.drawSubstring(s, start, length, x + 1, baseline - 1, anchor);
			g.drawSubstring(s, start, length, x + 1, baseline + 1, anchor);
			g.setColor(faceColor);
			g.drawSubstring(s, start, length, x, baseline, anchor);
			return font.substringWidth(s, start, length);
		}
		char[] chars = (char[]) text;
		g.setColor(0xFF);
		g.drawChars(chars, start, length, x - 1, baseline - 1, anchor);
		g.drawChars(chars, start, length, x - 1, baseline + 1, anchor);
		g.drawChars(chars, start, length, x + 1, baseline - 1, anchor);
		g.drawChars(chars, start, length, x + 1, baseline + 1, anchor);
		g.setColor(faceColor);
		g.drawChars(chars, start, length, x, baseline, anchor);
		return font.charsWidth(chars, start, length);
	}

	private static int charAdvance(int fontIndex, char c) {
		return fonts[fontIndex].charWidth(c);
	}

	private static int measureText(int fontIndex, Object text) {
		if (text instanceof String) {
			return measureSpan(fontIndex, text, 0, ((String) text).length());
		}
		return measureSpan(fontIndex, text, 0, ((char[]) text).length);
	}

	private static int measureSpan(int fontIndex, Object text, int start, int length) {
		if (length == 0) {
			return 0;
		}
		boolean isString = text instanceof String;
		int end = start + length;
		// Leading "{...}" groups are not measured. A leading '{' must be closed by '}' inside the
		// text, or the scan reads past end.
		boolean skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';

		while (start < end && skipBraces) {
			start++;
			skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) != '}';
			if (!skipBraces) {
				start++;
				if (start < end) {
					skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
				}
			}
		}
		length = end - start;
		// One trailing space is left out of the width.
		if ((isString ? ((String) text).charAt(start + length - 1) : ((char[]) text)[start + length - 1]) == ' ') {
			length--;
		}
		int spacing = fontData[fontIndex][5];
		int width;
		if (text instanceof String) {
			width = fonts[fontIndex].substringWidth((String) text, start, length);
		} else {
			width = fonts[fontIndex].charsWidth((char[]) text, start, length);
		}
		// Gaps fall only between characters. For example, width 20 over 3 characters with spacing
		// 2 gives 24.
		return width + spacing * (length - 1);
	}

	static final int getFontHeight(int fontIndex) {
		int type = fontData[fontIndex][0] & 0xFF;
		if (type == 0x00) {
			return fonts[fontIndex].getHeight();
		} else if (type == 0x01) {
			return fonts[fontIndex].getHeight();
		} else {
			return 0;
		}
	}

	private static boolean hasUnsupportedChar(String text, int fontIndex) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// '{', '}', '|', soft hyphen (U+00AD) and zero-width space (U+200B) are skipped. Only
			// -2 counts as unsupported.
			if (c != 123 && c != 125 && c != 124 && c != 173 && c != 8203) {
				int glyph = charGlyph(fontIndex, c);
				if (glyph == -2)
					return true;
			}
		}
		return false;
	}
	
	private static final int readLength(byte[] data) {
		// Little-endian 16-bit value from bytes 10 and 11. For example, 0x34 0x12 gives 0x1234.
		// The mask removes sign extension from the high byte.
		return 255 & data[10] | 65280 & data[11] << 8;
	}

	private static final int readOffset(byte[] data) {
		return 255 & data[7] | 65280 & data[8] << 8;
	}
	
	private static int findCharRange(short[] data, char c) {
		// The table holds triples (low, high, base) with the triple count at index 24, so at most
		// 8 triples fit before it.
		for (int i = 0; i < data[24]; i++) {
			int p = i * 3;
			if (c >= data[p] && c <= data[p + 1]) {
				return i;
			}
		}
		return -1;
	}

	private static final int charGlyph(int fontIndex, char c) {
		int range;
		if ((range = findCharRange(null, c)) >= 0) {
			return ((byte[]) null)[((short[]) null)[range * 3 + 2] + c - ((short[]) null)[range * 3]];
		}
		return -1;
	}

	/** 切换到下一个字体，并收集该字体可显示的字符 */
	private static void showNextFontCharset() {
		fontViewerFont++;
		scrollOffset = 0;
		// Cycles fontViewerFont through fonts 0 to 2. Moving past 2 resets it to -1 and clears the
		// message, so the next call starts again at font 0.
		if (fontViewerFont >= 3) {
			fontViewerFont = -1;
			fontViewerText = null;
			requestRedraw(true);
		} else {
			boolean skipFont = true;
			if (fontData[fontViewerFont][0] == 0x01 && getImage(readOffset(fontData[fontViewerFont]), 0) != null
					&& getImage(readLength(fontData[fontViewerFont]), 0) != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < ((short[]) null)[24]; i++) {
					for (int j = ((short[]) null)[i * 3]; j <= ((short[]) null)[i * 3 + 1]; j++) {
						int glyphIndex;
						if ((glyphIndex = charGlyph(fontViewerFont, (char) j)) != -1 && glyphIndex != -2) {
							buffer.append((char) j);
						}
					}
				}
				fontViewerText = buffer.toString();
				skipFont = false;
			}
			// Fonts that are not type 1 or lack either image are skipped by recursing to the next
			// font.
			if (skipFont)
				showNextFontCharset();
		}
	}

	static final int heldDirection() {
		return getHeldDirection(false);
	}

	private static boolean isKeyPressedBit(int keyCode) {
		// Codes -127 to 127 map onto 32 bytes of bits. Negative codes land in the upper half: -6
		// becomes 250, which is byte 31, bit 2.
		return (keyCode >= -127 && keyCode <= 127)
				&& (keyPressedBits[(keyCode & 0xFF) >> 3] & (1 << (keyCode & 7))) != 0;
	}
	
	private static boolean isKeyDown(int action) {
		long mask = 1L << action;
		return (heldActions & mask) > 0L;
	}
	
	private static void clearKeyBits() {
		// Clears all 32 bytes, so keyPressedBits must have at least 32.
		int i = 32;
		while (--i >= 0) {
			keyPressedBits[i] = 0;
		}
	}

	/** 根据按下与松开的时间返回带符号的按下时间戳 */
	static final int pressedTimestamp(int handledPress, int unusedDirection) {
		int currentTime = clock.getElapsed();
		if (handledPress == lastKeyPressTime) {
			// The result is negative if the key was released after the last press or was pressed
			// less than 800 ms ago.
			if (lastKeyPressTime < lastKeyReleaseTime || currentTime - lastKeyPressTime < 800) {
				return -lastKeyPressTime;
			}
			return lastKeyPressTime;
		}
		return lastKeyPressTime;
	}


	/** 处理按键按下，包括数字键输入的调试码 */
	static final void onKeyPressed(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			lastKeyPressTime = clock.getElapsed();
			if (keyCode >= -127 && keyCode <= 127) {
				// 键码范围在-127到127之间，按位记录按下状态
				int byteIndex = (keyCode & 0xFF) >> 3; // 计算字节数组索引
				int bitIndex = keyCode & 7; // 计算位索引
				keyPressedBits[byteIndex] |= (1 << bitIndex); // 设置按下位
				keyJustPressedBits[byteIndex] |= (1 << bitIndex);
				// A new press clears the held bit so the earlier release state does not carry
				// over.
				deferredReleaseBits[byteIndex] &= ~(1 << bitIndex); // 清除长按位
			}
			boolean handled;
			
			// While paused, every key is consumed and only the left soft key (-6) resumes.
			if (isPaused()) {
				if (keyCode == -6) {
					// 左软键恢复游戏
					resumeGame(false);
				}
				handled = true;
			}
			
			else if (keyCode == -6) {
				handled = fireKey(0) || fireKey(5);
			}
			
			else if (keyCode == -7) {
				handled = fireKey(1) || fireKey(3);
			}
			
			else if (keyCode == -11) {
				handled = fireKey(3);
			}
			
			else {
				handled = false;
			}
			
			if (handled) {
				return;
			}

			int action = mapGameAction(keyCode);
			// Canvas.FIRE (8) from getGameAction is dropped. Only keys that isFireKey
			// accepts become action 8.
			if (action == 8) {
				action = 0;
			}
			
			if (isFireKey(keyCode)) {
				action = 8;
			}
			
			// Action 0 means no game action, and bit 0 is never set.
			if (action != 0) {
				heldActions |= 1L << action;
				pressedActions |= 1L << action;
				releasedActions &= ~(1L << action);
			}

			// '*' empties the code buffer and '#' submits it. Digits are packed as 4-bit nibbles,
			// so 1 then 2 gives 0x12 = 18. Only the last 8 digits fit.
			if (keyCode == '*') {
				codeDigitBuffer = 0;
			} else if (keyCode == '#') {
				int enteredCode = codeDigitBuffer;

				if (debugMode) {
					enteredCode = 9831;
				}
				if (debugMode) {
					boolean matched = true;
					int currentMode = currentScreenId;
					cheats: switch (enteredCode) {
					case 8802:
					case 16998:
					case 30761:
						break;

					case 9830:
						cheatLevel = 4;
						break;

					case 9831:
						if (currentMode == 22) {
							completeLevel();
						}
						break;

					case 13155:
						hasSound = false;
						dirty = false;
						break;

					case 13158:
						hasSound = true;
						dirty = true;
						break;

					case 13410:
						if (!demoMode && currentMode == 22) {
							completedMissionMask = -268435457;
							currentLevel = missionCount - 1 == 14 ? levelCount - 1 : missionFirstLevels[15] - 1;
							finishedLevel = currentLevel - 1;
							queuedCommand = 68;
						}
						break;

					case 14118:
						debugInfoMode = !debugInfoMode;
						break;

					case 18022:
						hasSound = true;
						break;

					case 18230:
						if (currentMode == 22) {
							unlockItem(3);
							unlockItem(1);
						}
						break;

					case 25463:
						if (currentMode == 22) {
							activeFlag = false;
							queuedCommand = 72;
						}
						break;

					case 26166:
						spawnEnemies = false;
						break;

					case 26232:
						hasSound = false;
						break;

					case 26679:
						if (currentMode == 22) {
							failLevel(1);
						}
						break;

					case 29219:
						if (currentMode == 22) {
							while (!hasSound && groupSize[playerGroup] > 1) {
								removeUnit(groupTail[playerGroup]);
							}
						}
						break;

					case 29300:
						cheatLevel = -1;
						break;

					case 29494:
						spawnEnemies = true;
						break;

					case 29495:
						if (currentMode == 22) {
							loadLevel(currentLevel);
							markDirty(true);
						}
						break;

					case 29538:
						if (currentMode == 22) {
							hitRandomMember(playerGroup);
						}
						break;

					case 29539:
						if (currentMode == 22) {
							int slot = 16;
							do {
								if (--slot < 0) {
									break cheats;
								}
							} while (groupState[slot] != 2);
							hitRandomMember(slot);
						}
						break;

					case 29542:
						for (int slot = 15; slot >= 0; slot--) {
							if (groupState[slot] != -128 && groupType[slot] != 0) {
								if (groupState[slot] == 1) {
									clearSlotEntry(slot);
								} else {
									while (groupSize[slot] > 0) {
										removeUnit(groupTail[slot]);
									}
								}
							}
						}
						enemyGroupCount = 0;
						break;

					case 29560:
						if (currentMode == 22) {
							queuedCommand = 68;
						}
						break;

					case 30342:
						hasPointerInput = !hasPointerInput;
						break;

					case 30502:
						hasTouch = !hasTouch;
						break;

					case 34404:
						if (!demoMode) {
							completedMissionMask = -268435457;
						}
						break;

					case 34662:
						cheatLevel = 0;
						break;

					default:
						matched = false;
						break;
					}
					// The low byte is read as two decimal digits and turned into a 0-based index.
					// For example, 0x12 gives 1*10+2-1 = 11.
					if (!demoMode && enteredCode >= 489217 && enteredCode <= 489237 && currentMode == 22) {
						enteredCode &= 0xFF;
						byte level = (byte) (enteredCode / 16 * 10 + enteredCode % 16 - 1);
						currentLevel = missionFirstLevels[level];
						queuedCommand = 68;
						matched = true;
					}
					// cheatUsed stays set once any code has matched.
					cheatUsed |= matched;
				}

				if (codeDigitBuffer == 2168) {
					if (testBuffer == null) {
						testBuffer = new byte[2048];
					} else {
						testBuffer = null;
					}
					testOverlayStartTime = clock.getElapsed();
					requestRedraw(true);
				} else if (codeDigitBuffer == 1927 && languageCode != null) {
					buildReport();
				} else if (codeDigitBuffer == 872) {
					showNextFontCharset();
				} else if (codeDigitBuffer == 13954) {
					scrollOffset++;
				} else if (codeDigitBuffer == 13960) {
					scrollOffset--;
				}
				// After '#', the buffer holds all ones. Eight digits, or a '*' first, are needed
				// before it can match a code again.
				codeDigitBuffer = -1;
			} else if (keyCode >= 48 && keyCode <= 57) {
				codeDigitBuffer <<= 4;
				codeDigitBuffer |= keyCode - 48;
			}

			// While runQueuedCommand is true, presses update key state but are not dispatched.
			if (runQueuedCommand()) {
				return;
			}
			if (action != 0) {
				if ((action == 8 && tryOpen(5)) || (action == 0 && tryOpen(4)) || handleCommand(-action)) {
					return;
				}
			}
			// Presses not handled above fall through to dispatchAction(67).
			handleCommand(67);
		}
	}

	/** 处理按键松开 */
	static final void onKeyReleased(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			// The release time is compared with the press time in pressedTimestamp.
			lastKeyReleaseTime = clock.getElapsed();
			if (keyCode >= -127 && keyCode <= 127) {
				int byteIndex = (keyCode & 0xFF) >> 3;
				int bitIndex = keyCode & 7;
				if ((keyJustPressedBits[byteIndex] & (1 << bitIndex)) != 0) {
					deferredReleaseBits[byteIndex] |= (1 << bitIndex);
				} else {
					keyPressedBits[byteIndex] &= ~(1 << bitIndex);
				}
			}
			int action = mapGameAction(keyCode);
			if (action == 8) {
				action = 0;
			}
			if (isFireKey(keyCode)) {
				action = 8;
			}
			if (action != 0) {
				if ((pressedActions & 1L << action) != 0L) {
					releasedActions |= 1L << action;
				} else {
					heldActions &= ~(1L << action);
				}
			}
		}
	}

	/** 将键码转换为游戏动作，软键和清除键使用固定值 */
	private static int mapGameAction(int keyCode) {
		// Key 0 maps to 8, which callers turn back into 0. The soft keys give 0 and -11 gives 13.
		// Any other code needs currentScreen to be a Canvas.
		if (keyCode == 0) {
			return 8;
		}
		if (keyCode == -6) {
			return 0;
		}
		if (keyCode == -7) {
			return 0;
		}
		if (keyCode == -11) {
			return 13;
		}
		return ((Canvas) currentScreen).getGameAction(keyCode);
	}

	/** 从记录存储中读取指定名称的存档，读取失败时重新初始化该记录 */
	private static void loadRecord(String name) {
		// The store name is "swcw" plus name, so the "swcwgf" branch reads the store "swcwswcwgf".
		String storeName = new StringBuffer().append("swcw").append(name).toString();
		try {
			RecordStore store;
			// openRecordStore with false throws when the store is missing. That case, and a record
			// that does not fit ioBuffer, reach the catch, which re-initialises the record.
			if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
				handleCommand(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				handleCommand(name);
				return;
			}
			store.getRecord(1, ioBuffer, 0);
			byte[] data = ioBuffer;
			if (name.equals("la")) {
				languageIndex = data[0];
			} else if (name.equals("gd")) {
				byte value = data[0];
				// Channel 1 is toggled only when the value crosses between zero and non-zero. Two
				// non-zero values just mark it active and store the new value.
				if (channelLevels[1] != value) {
					int old = channelLevels[1];
					if (value == 0 && old != 0) {
						setChannelEnabled(false, 1);
						channelLevels[1] = value;
					} else if (value != 0 && old == 0) {
						savedChannelLevels[1] = value;
						setChannelEnabled(true, 1);
					} else {
						channelTriggered[1] = true;
						channelLevels[1] = value;
					}
				}
				savedSoundLevel = (byte) channelLevels[1];
				invertTurning = data[1];
				savedInvertTurning = (byte) invertTurning;
			} else if (name.equals("swcwgf")) {
				// Layout is 2 flag bytes, 1 score byte, a 4-byte int, one 4-byte int per slot,
				// then a 4-byte state. For example, 15 slots use 71 bytes.
				int pos = 0;
				cheatUsed = data[pos++] == 1;
				progressStarted = data[pos++] == 1;
				currentLevel = data[pos++];
				completedMissionMask = readInt4(data, pos);
				pos += 4;
				int n = missionCount;
				while (--n >= 0) {
					missionBestScores[n] = readInt4(data, pos);
					pos += 4;
				}
				int value = readInt4(data, pos);
				pos += 4;
				applySavedState(value);
				lastLevelScore = value;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			handleCommand(name);
		}
	}

	/** 将存档末尾的整数设为带入下一关的分数 */
	private static void applySavedState(int value) {
		// The last int of the "swcwgf" record is the score carried into the next level of the
		// mission; 0 starts without one.
		lastLevelScore = value;
	}

	/** 将第 index 个任务标记为已完成（completedMissionMask 的对应位），解锁依赖它的任务 */
	private static void unlockItem(int index) {
		// isBitSet reads the same bit, and isItemHidden checks the unlock masks against it. The
		// demo limit in isItemHidden still applies.
		completedMissionMask |= 1 << index;
	}

    private static void saveRecord(String name) {
        String recordStoreName = new StringBuffer().append("swcw").append(name).toString();
        byte[] data = ioBuffer;
        int writePos = 0;
        try {
            if (name.equals("la")) {
                data[writePos++] = (byte) languageIndex;
            } else if (name.equals("gd")) {
                writePos = writeInt1(data, writePos, (byte) channelLevels[1]);
                savedSoundLevel = (byte) channelLevels[1];
                writePos = writeInt1(data, writePos, (byte) invertTurning);
                savedInvertTurning = (byte) invertTurning;
            } else if (name.equals("swcwgf")) {
                data[writePos++] = (byte) (cheatUsed ? 1 : 0);
                data[writePos++] = (byte) (progressStarted ? 1 : 0);
                data[writePos++] = (byte) currentLevel;
                writePos = writeInt4(data, writePos, completedMissionMask);
                // Entries are written from the last index down to 0, so a reader must fill them in
                // that order.
                for (int c = missionCount; --c >= 0; ) {
                    writePos = writeInt4(data, writePos, missionBestScores[c]);
                }
                writePos = writeInt4(data, writePos, lastLevelScore);
            }
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // One record per store, with id 1: added when the store is empty, overwritten
            // otherwise. Any failure is swallowed, so a save can be lost silently.
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(ioBuffer, 0, writePos);
                } else {
                    recordStore.setRecord(1, ioBuffer, 0, writePos);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e1) {
        }
    }

    private static int readInt4(byte[] data, int i) {
        return (data[i] << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
    }

    private static int readShort2(byte[] data, int i) {
        return ((data[i] & 0xff) << 8) | ((data[i + 1] & 0xff));
    }

    private static int writeInt1(byte[] data, int i, int a) {
        data[i++] = (byte) a;
        return i;
    }

    private static int writeInt4(byte[] data, int i, int a) {
        data[i++] = (byte) (a >> 24);
        data[i++] = (byte) (a >> 16);
        data[i++] = (byte) (a >> 8);
        data[i++] = (byte) a;
        return i;
    }

    /**
     * Column nbytes of table tid. Each earlier column c is bibsy rows of pipsta[tid][c] bytes.
     * With 10 rows and widths 1 and 2, row 3 of column 1 starts at 10 * 1 + 2 * 3 = 16.
     */
    private static int readTableCell(int tableIndex, int rowIndex, int columnIndex) {
        byte[] tableData = dbTableData[tableIndex];
        int tableRows = tableRowCounts[tableIndex] & 0xffff;
        int cellBytes = tableColumnWidths[tableIndex][columnIndex];
        int cellOffset = 0;
        for (int c = 0; c < columnIndex; c++) {
            cellOffset += tableRows * tableColumnWidths[tableIndex][c];
        }
        cellOffset += cellBytes * rowIndex;
        int cellValue = 0;
        for (int c = 0; c < cellBytes; c++) {
            cellValue <<= 8;
            // The first byte keeps its sign and the rest are unsigned, so the result is a signed
            // big-endian value.
            cellValue |= c > 0 ? tableData[cellOffset + c] & 0xff : tableData[cellOffset + c];
        }
        return cellValue;
    }

    /**
     * Fixed point with 12 fraction bits: (8192 << 12) / 4096 = 8192, i.e. 2.0 / 1.0 = 2.0.
     * Widening to long keeps a << 12 from overflowing. b of 0 throws ArithmeticException.
     */
    private static int fixedDivide(int a, int b) {
        long dividend = a;
        long divisor = b;
        return (int) ((dividend << 12) / divisor);
    }

    /**
     * 12-bit fixed point: a = 4096 gives 64, a = 2048 gives 37, a = 0 gives 0. a * 327664
     * overflows int once |a| passes about 6553.
     */
    private static int polyApprox(int a) {
        return -((65519 * (a * (a * a >> 12) >> 12) >> 12) - (a * 327664 >> 12)) >> 12;
    }

    private static boolean withinRadius(int x1, int y1, int x2, int y2, int dist) {
        long diffX = x1 - x2;
        long diffY = y1 - y2;
        long maxDist = dist;
        // Longs keep the squares from overflowing. The edge counts as inside: (0,0) to (3,4) with
        // dist 5 gives 25 <= 25.
        if (diffX * diffX + diffY * diffY <= (maxDist * maxDist)) {
            return true;
        }
        return false;
    }

    private static Image loadImage(String imageName) {
        try {
            return Image.createImage(imageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a complete palette PNG into out and returns its length, 93 + p.length + w2 * h2 + h2
     * bytes, so out must be at least that large. Orientation bits 0-1 pick a quarter-turn count,
     * bit 2 mirrors left-right and bit 3 top-bottom, both after the turn.
     */
    private static final int encodePng(byte[] out, byte[] data, int w, int h, byte[] palette, int orientation) {
        int outLen = 0;
        boolean swap = (orientation & 3) == 1 || (orientation & 3) == 3;
        int w2 = swap ? h : w;
        int h2 = swap ? w : h;
        outLen = writeInt4(out, outLen, -1991225785);
        outLen = writeInt4(out, outLen, 218765834);
        outLen = writeInt4(out, outLen, 13);
        // Each chunk CRC covers the type and body but not the length before them, so every offset
        // is taken after the length.
        int pngStartOffset = outLen;
        outLen = writeInt4(out, outLen, 1229472850);
        outLen = writeInt4(out, outLen, w2);
        outLen = writeInt4(out, outLen, h2);
        outLen = writeInt4(out, outLen, 134414336);
        out[outLen++] = 0;
        outLen = writeInt4(out, outLen, (int) crc32(out, pngStartOffset, outLen - pngStartOffset));
        outLen = writeInt4(out, outLen, palette.length);
        int pngPaletteOffset = outLen;
        outLen = writeInt4(out, outLen, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            out[outLen++] = palette[i];
        }
        outLen = writeInt4(out, outLen, (int) crc32(out, pngPaletteOffset, outLen - pngPaletteOffset));
        outLen = writeInt4(out, outLen, 1);
        int pngDataOffset = outLen;
        outLen = writeInt4(out, outLen, 1951551059);
        out[outLen++] = 0;
        outLen = writeInt4(out, outLen, (int) crc32(out, pngDataOffset, outLen - pngDataOffset));
        byte[] orientedPixels = data;
        if (orientation != 0) {
            // Any non-zero orientation works on a copy, so data is never changed. With orientation
            // 0 the rows are read straight from data.
            orientedPixels = new byte[w * h];
            switch (orientation & 3) {
                case 0:
                    System.arraycopy(data, 0, orientedPixels, 0, w * h);
                    break;

                case 1:
                    // Turn 1 moves the top row to the left column, read bottom to top: a quarter
                    // turn counter-clockwise. Turn 3 below is clockwise.
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            orientedPixels[(h2 - j - 1) * w2 + i] = data[i * w + j];
                        }
                    }
                    break;

                case 2:
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            orientedPixels[(h - i - 1) * w + (w - j - 1)] = data[i * w + j];
                        }
                    }
                    break;

                case 3:
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            orientedPixels[j * w2 + (w2 - i - 1)] = data[i * w + j];
                        }
                    }
                    break;
            }
            if ((orientation & 8) != 0) {
                int hb = h2 >> 1;
                for (int i = 0; i < w2; i++) {
                    for (int j = 0; j < hb; j++) {
                        int k = j * w2 + i;
                        int l = (h2 - j - 1) * w2 + i;
                        byte o = orientedPixels[k];
                        orientedPixels[k] = orientedPixels[l];
                        orientedPixels[l] = o;
                    }
                }
            }
            if ((orientation & 4) != 0) {
                int wb = w2 >> 1;
                for (int i = 0; i < h2; i++) {
                    for (int j = 0; j < wb; j++) {
                        int k = i * w2 + j;
                        int l = i * w2 + w2 - j - 1;
                        byte o = orientedPixels[k];
                        orientedPixels[k] = orientedPixels[l];
                        orientedPixels[l] = o;
                    }
                }
            }
        }
        // Each row is preceded by filter byte 0 (no filter), hence the h2 extra bytes: 16x16 gives
        // 256 + 16 = 272. A stored deflate block holds at most 65535 bytes, so w2 * h2 + h2 must
        // stay within that.
        int idatLen = w2 * h2 + h2;
        // The chunk body is 2 zlib header bytes, 5 stored block header bytes, idatLen row bytes
        // and 4 Adler-32 bytes, so 11 more than idatLen.
        outLen = writeInt4(out, outLen, idatLen + 11);
        int idatDataOffset = outLen;
        outLen = writeInt4(out, outLen, 1229209940);
        // zlib header followed by a single stored deflate block
        out[outLen++] = (byte) 0x78;
        out[outLen++] = (byte) 0xda;
        out[outLen++] = (byte) 0x01;
        // The stored block length goes low byte first, followed by its ones' complement.
        out[outLen++] = (byte) (idatLen >> 0);
        out[outLen++] = (byte) (idatLen >> 8);
        out[outLen++] = (byte) (idatLen ^ 0xff);
        out[outLen++] = (byte) ((idatLen >> 8) ^ 0xff);
        int adlerA = outLen;
        for (int i = 0; i < h2; i++) {
            out[outLen++] = 0;
            System.arraycopy(orientedPixels, i * w2, out, outLen, w2);
            outLen += w2;
        }
        int adlerB = outLen;
        int adlerLen = adlerB - adlerA;
        // Adler-32 checksum of the uncompressed data
        adlerStart = 1;
        // Adler-32 starts from 1, so the low half is 1 and the high half 0.
        adlerLow = 1 & 0xffff;
        adlerHigh = (adlerStart >>> 16);
        while (adlerLen > 0) {
            // 5552 is the longest run whose sums cannot overflow 32 bits before the modulo.
            int tlen = adlerLen > 5552 ? 5552 : adlerLen;
            adlerLen -= tlen;
            while (--tlen >= 0) {
                adlerLow += out[adlerA++] & 0xff;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        outLen = writeInt4(out, outLen, (adlerHigh << 16) | adlerLow);
        outLen = writeInt4(out, outLen, (int) crc32(out, idatDataOffset, outLen - idatDataOffset));
        outLen = writeInt4(out, outLen, 0);
        int iendOffset = outLen;
        outLen = writeInt4(out, outLen, 1229278788);
        outLen = writeInt4(out, outLen, (int) crc32(out, iendOffset, outLen - iendOffset));
        return outLen;
    }

    /**
     * When no language was chosen yet, lsz is null and the table is not reloaded. Otherwise the
     * 147 cached strings in sz are cleared to rebuild in the new language.
     */
    private void setLanguage(int id) {
        boolean noLanguageYet = languageCode == null;
        setLanguageIndex(id);
        saveRecord("la");
        if (!noLanguageYet) {
            loadStringTable();
            for (int c = 0; c < 147; c++) {
                labels[c] = null;
            }

            System.gc();
        }
    }

    private static String getSystemText(int index) {
        // Each label is a comma list with one field per language in this order. Field 0 is used
        // until a language is set.
        int fieldIndex = languageCode == null ? 0 : indexOfLanguage("en,de,es,fr,it", languageCode);
        return splitField(systemTexts[index], fieldIndex, ',');
    }

    private static String getLanguageName(int index) {
        String language = "en,de,es,fr,it";
        String languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
        int indexOfLanguageNames = indexOfLanguage(language, splitField(languageCodes, index, ','));
        return splitField(languageNames, indexOfLanguageNames, ',');
    }

    private static int indexOfLanguage(String languages, String name) {
        int count = countItems(languages);
        for (int i = 0; i < count; i++) {
            String language = splitField(languages, i, ',');
            if (language.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts commas plus one, but a comma at index 0 is not counted: "a,b,c" gives 3, "" gives 1.
     */
    private static int countItems(String list) {
        int count = 0;
        int i = -1;
        do {
            int index = list.indexOf(",", i + 1);
            if (index != 0) {
                count++;
            }
            i = index;
        } while (i != -1);
        return count;
    }

    private static void detectLanguage() {
        String phoneLanguage = readLocale();
        if (phoneLanguage != null) {
            for (int i = 0; i < languageCount; i++) {
                String languageName = splitField(languageCodes, i, ',');
                if (languageName.equals(phoneLanguage)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        // -1 marks that no language is chosen yet.
        languageIndex = -1;
    }

    private static String readLocale() {
        String deviceLocale = null;
        try {
            deviceLocale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (deviceLocale == null || deviceLocale.equals("")) {
            return null;
        }
        int index = deviceLocale.indexOf('-');
        if (index == -1) {
            index = deviceLocale.indexOf('_');
        }
        if (index != -1) {
            deviceLocale = deviceLocale.substring(0, index);
        }
        if (deviceLocale.equals("")) {
            return null;
        }
        // A substring test, so a fragment such as "n" passes here. detectLanguage then needs an
        // exact match against ls.
        if ("en,de,es,fr,it".indexOf(deviceLocale) == -1) {
            return null;
        }
        if (deviceLocale.equals("ml")) {
            deviceLocale = "en";
        }
        return deviceLocale;
    }

    /**
     * Wraps out-of-range ids, so stepping past either end cycles: -1 gives the last language,
     * members_numLanguages gives 0.
     */
    private static void setLanguageIndex(int id) {
        if (id < 0) {
            id = languageCount - 1;
        }
        if (id >= languageCount) {
            id = 0;
        }
        languageIndex = id;
        languageCode = splitField(languageCodes, languageIndex, ',');
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void intersectClip(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    private static void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectPositive(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }

    private static void fillCircle(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    private static void drawEllipse(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle, int reportingInterval) {
        g.drawArc(x, y, w, h, 0, 360);
    }

    private static void drawHLine(Graphics g, int xStart, int y, int xEnd) {
        g.drawLine(xStart, y, xEnd, y);
    }

    private static void drawVLine(Graphics g, int x, int yStart, int yEnd) {
        g.drawLine(x, yStart, x, yEnd);
    }

    /**
     * Interpolates each channel from a (t = 0) to b (t = 256). Red and blue share one multiply
     * because the 8-bit gap between them absorbs the carry. Alpha is dropped. Black to white at t
     * = 128 gives 0x7F7F7F.
     */
    private static int blendColor(int a, int b, int t) {
        return ((a & 0x00ff00ff) + (((b & 0x00ff00ff) - (a & 0x00ff00ff)) * t >> 8) & 0x00ff00ff)
                | ((a & 0x0000ff00) + (((b & 0x0000ff00) - (a & 0x0000ff00)) * t >> 8) & 0x0000ff00);
    }

    /**
     * Scales each channel by a / 256: 256 keeps v, 128 halves it. Alpha is dropped.
     */
    private static int scaleColor(int v, int factor) {
        return ((((v & 0x00ff00ff) * factor) & 0xff00ff00) | (((v & 0x0000ff00) * factor) & 0x00ff0000)) >>> 8;
    }

    private static Effect getScreenTextBox() {
        // Row ymi, column 2 of table 0. Low byte 1 marks an entry, and the next byte indexes
        // poolfxS.
        int typeSelector = readTableCell(0, currentScreenId, 2);
        if ((typeSelector & 0xff) != 1) {
            return null;
        }
        return effects[typeSelector >> 8 & 0xff];
    }

    private static void registerEffect(Effect effect, int id, long textBoxBounds, int targetX, int targetY, int boxCommand) {
        effect.setup(textBoxBounds, 1, 1, boxCommand);
        // Replaces any effect already stored under id.
        effects[id] = effect;
    }

    private static void drawTextInBox(Graphics g, int x, int y, int w, int h, String str, int headerFontIndex, int bodyFontIndex, int textAnchor) {
        y += 7;
        boolean hasBreakChars = hasSoftHyphen(str);
        int totalHeight = measureFit(w, h, str, headerFontIndex, bodyFontIndex);
        int lineStart = 0;
        int lineFont = -1;
        short lengthPerWrappedLine;
        // Stops at the first -1 length measureFit left in qg. If measureFit used all 20 lines,
        // there is none and all 20 are drawn.
        for (int i = 0; i < 20 && (lengthPerWrappedLine = wrappedLineLengths[i]) >= 0; i++) {
            int lineHeight = getFontHeight(lineFont = pickLineFont(lineFont, str, lineStart, headerFontIndex, bodyFontIndex));
            if (i == 0) {
                // vertical alignment of the whole block
                if ((textAnchor & 2) != 0) {
                    y = y + (h >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
                } else if ((textAnchor & 32) != 0) {
                    y = y + h - totalHeight + lineHeight;
                }
            }
            drawWrappedText(g, lineFont, str, lineStart, lengthPerWrappedLine, -1, x, y, textAnchor, hasBreakChars, w);
            y += lineHeight;
            lineStart += lengthPerWrappedLine;
        }
    }

    // Fills qg with the wrapped line lengths and returns the total height,
    // or h + 1 when all 20 lines were used.
    private static int measureFit(int w, int h, String str, int headerFontIndex, int bodyFontIndex) {
        int totalHeight = 0;
        int pos = 0;
        int i = 0;
        int lineFont = -1;
        int maxCharCount = str.length();
        // Stops after 20 lines, at the end of the text or once the height reaches h. The line that
        // crosses h is still counted. A zero-length line uses up one of the 20 slots, so the loop
        // always ends.
        while (i < 20 && pos < maxCharCount && totalHeight < h) {
            int lineHeight = getFontHeight(lineFont = pickLineFont(lineFont, str, pos, headerFontIndex, bodyFontIndex));
            wrappedLineLengths[i] = (short) findLineBreak(lineFont, w, str, pos);
            totalHeight += lineHeight;
            pos += wrappedLineLengths[i];
            i++;
        }
        if (i >= 20) {
            return h + 1;
        }
        for (; i < 20; i++) {
            wrappedLineLengths[i] = -1;
        }
        return totalHeight;
    }

    /**
     * fieldStart is passed to charAdvance as the font for each character. Returns the characters
     * the line consumes, including a trailing separator or '|'. lineMaxWidth only grows here and
     * is never reset.
     */
    static final int findLineBreak(int measureFont, int width, String t, int startPos) {
        // Skip if the text is empty or the start is out of range
        int endPos = t.length();
        if (endPos < 1 || startPos >= endPos) {
            return 0;
        }
        char c;
        // '-' chars are not always word separators (e.g. ISBN numbers)
        int lastPossibleSepPos = -1;
        // do the line wrapping
        boolean endLine = false;
        int pos = startPos;
        int charWidth = 0;
        updateAlignMode(t, startPos - 2);
        int indentWidth = 0;
        // indented lines start one tab stop in
        if ('i' == alignMode) {
            indentWidth = Screen.CANVAS_WIDTH / 10;
        }
        int currentLineWidth = indentWidth;

        while (!endLine && currentLineWidth < width && pos < endPos) {
            c = t.charAt(pos);
            if (c == '{') {
                // skip a {...} command; {t} moves to the next tab stop
                pos++;
                for (; c != '}' && pos < endPos; pos++) {
                    c = t.charAt(pos);
                    if (c == 't') {
                        // Rounds up to the next multiple of Screen.CANVAS_WIDTH / 10: with 32, a width
                        // of 40 moves to 64.
                        currentLineWidth = ((currentLineWidth / (Screen.CANVAS_WIDTH / 10)) + 1) * (Screen.CANVAS_WIDTH / 10);
                    }
                }
                continue;
            }

            charWidth = charAdvance(measureFont, c);
            currentLineWidth += charWidth;

            // A space is a break point even when it overflows the width.
            if (c == ' ' || c == '\t') {
                if ((pos < endPos - 1)) {
                    char nextChar = t.charAt(pos + 1);
                    if (nextChar >= '0' && nextChar <= '9') {
                        // a space before a number is a break point only after a non-digit
                        if (pos > 0) {
                            char currentChar = t.charAt(pos - 1);
                            if (currentChar < '0' || currentChar > '9') {
                                lastPossibleSepPos = pos;

                                if (currentLineWidth > maxLineWidth) {
                                    maxLineWidth = currentLineWidth;
                                }
                            }
                        }
                    } else if (nextChar == ':' || nextChar == '?' || nextChar == '!') {
                        // no break before punctuation
                    } else {
                        lastPossibleSepPos = pos;
                        if (currentLineWidth > maxLineWidth) {
                            maxLineWidth = currentLineWidth;
                        }
                    }
                } else {
                    // a trailing space is always a break point
                    lastPossibleSepPos = pos;
                    if (currentLineWidth > maxLineWidth) {
                        maxLineWidth = currentLineWidth;
                    }
                }
                pos++;

            } else if (c == '-' && pos > 0 && currentLineWidth < width) {
                char currentChar = t.charAt(pos - 1);
                if ((currentChar != ' ') && (currentChar != '}')) {
                    // avoid the isolated minus separator like - something
                    lastPossibleSepPos = pos;

                    if (currentLineWidth > maxLineWidth) {
                        maxLineWidth = currentLineWidth;
                    }
                }
                pos++;

            } else if ((c == '\u00ad' || c == '\u200b') && currentLineWidth < width) {
                // soft hyphen or zero width space: a break point that takes no width
                lastPossibleSepPos = pos;
                if (currentLineWidth > maxLineWidth) {
                    maxLineWidth = currentLineWidth;
                }
                pos++;
                // Undoes the width just added, so the break character takes no space.
                currentLineWidth -= charAdvance(measureFont, c);

            } else if (c == '|') {
                //forced line break
                endLine = true;
                pos++;

            } else if (0 < currentLineWidth && currentLineWidth < width) {
                pos++;
            }
        }

        // With no break point seen, the line is cut mid-word at the overflow.
        if (!endLine && pos < endPos) {
            c = t.charAt(pos);
            if (' ' == c || '\t' == c) {
                while (' ' == c || '\t' == c) {
                    pos++;
                    if (pos >= endPos) {
                        break;
                    }
                    c = t.charAt(pos);
                }
            } else if (lastPossibleSepPos > -1) {
                //restore the position just after the last break point
                pos = lastPossibleSepPos + 1;
            }
        }

        if (currentLineWidth < width && currentLineWidth > maxLineWidth) {
            maxLineWidth = currentLineWidth;
        }

        int consumedChars = pos - startPos;

        return consumedChars;
    }

    static final void drawSegments(Graphics g, int x, int y, String t, int startPos, short[] lineLengths, int charCountOverride, int firstLineIndex, int numLines, int headerFontIndex, int bodyFontIndex, int anchor, boolean stripSoftBreaks) {
        y += 7;
        int lineStart = startPos;
        int lineFontIndex = -1;
        for (int i = 0; i < numLines; i++) {
            short segmentLength = lineLengths[firstLineIndex + i];
            updateAlignMode(t, lineStart + segmentLength - 2);
            lineFontIndex = pickLineFont(lineFontIndex, t, lineStart, headerFontIndex, bodyFontIndex);
            int boundsWidth = drawIndex;
            // Below 6 the bounds are the whole screen. Otherwise they come from rotateCosTab
            // entries drawIndex - 6, - 5, - 2 and - 1, so drawIndex must not exceed 72.
            boundsWidth = unpackWidth(boundsWidth < 6 ? packFourShorts(0, 0, Screen.CANVAS_WIDTH, Screen.CANVAS_HEIGHT) : packFourShorts(drawStateStack[boundsWidth - 6], drawStateStack[boundsWidth - 5], drawStateStack[boundsWidth - 2], drawStateStack[boundsWidth - 1]));
            drawWrappedText(g, lineFontIndex, t, lineStart, segmentLength, charCountOverride, 0, y, anchor, stripSoftBreaks, boundsWidth);
            y += getFontHeight(lineFontIndex);
            lineStart += segmentLength;
        }
    }

    // Picks the font for a line: the header font when the line starts with {h}, else the body font.
    static final int pickLineFont(int currentFont, String str, int lineStart, int headerFontIndex, int bodyFontIndex) {
        int maxCharCount = str.length();
        // Without a current font, scans back to the start of the paragraph (index 0 or after '|')
        // and uses the header font if it opens with {h}.
        if (currentFont < 0) {
            if ((maxCharCount - lineStart) > 2) {
                char c1 = str.charAt(lineStart + 1);
                char c2 = str.charAt(lineStart + 2);
                for (int i = lineStart; i >= 0; i--) {
                    char c0 = str.charAt(i);
                    if (c0 == '{' && c1 == 'h' && c2 == '}') {
                        if (i == 0 || str.charAt(i - 1) == '|') {
                            return headerFontIndex;
                        }
                    }
                    if (c0 == '|') {
                        return bodyFontIndex;
                    }
                    c2 = c1;
                    c1 = c0;
                }
            }
            return bodyFontIndex;
        } else {
            // A font is chosen again only at a paragraph start, so the header font carries over
            // the wrapped lines of its paragraph.
            if (lineStart <= 0 || str.charAt(lineStart - 1) == '|') {
                if ((maxCharCount - lineStart) > 2 && str.charAt(lineStart) == '{' && str.charAt(lineStart + 1) == 'h' && str.charAt(lineStart + 2) == '}') {
                    return headerFontIndex;
                } else {
                    return bodyFontIndex;
                }
            }
            return currentFont;
        }
    }

    static final int findTag(String t, char tagLetter, int startPos, int endPos) {
        int tagStart = t.indexOf('{', startPos);
        // The whole three-character tag must lie before endPos. Returns -1 when none is found.
        while (tagStart >= startPos && tagStart < endPos - 2) {
            if (t.charAt(tagStart + 1) == tagLetter && t.charAt(tagStart + 2) == '}') {
                return tagStart;
            }
            tagStart = t.indexOf('{', tagStart + 3);
        }
        return -1;
    }

    static final boolean hasSoftHyphen(String s) {
        if (s.indexOf('\u00ad') < 0 && s.indexOf('\u200b') < 0) {
            return false;
        }
        return true;
    }

    // Draws one line of text; "{...}" sequences are control tokens, "{t}" advances to the next tab stop.
    private static final void drawWrappedText(Graphics g, int fontIdx, String text, int start, int len,
                                       int lengthOverride, int x, int y, int channelEnabled, boolean hasSoftBreaks, int textAreaWidth) {
        int originalLen = len;
        // A non-negative lengthOverride replaces len as the number of characters to draw.
        if (lengthOverride >= 0) { len = lengthOverride; }
        char ch;
        // Trailing spaces, tabs and '|' separators are trimmed so they never add width to the
        // measured or drawn line.
        while (len > 0 && ((ch = text.charAt(start + len - 1)) == ' ' || ch == '\t' || ch == '|')) {
            len--;
        }

        if (hasSoftBreaks) {
            // Drop soft hyphens and zero-width spaces, except at the line end where they become visible
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < len; i++) {
                if ((ch = text.charAt(start + i)) != '\u00ad' && ch != '\u200b') {
                    buf.append(ch);
                } else if (i == len - 1) {
                    if (ch == '\u00ad') {
                        buf.append('-');
                    } else {
                        buf.append(' ');
                    }
                }
            }
            text = buf.toString();
            start = 0;
            // originalLen is reset so centering measures the filtered text, not the source span.
            originalLen = len = text.length();
        }

        int end = start + len;
        int rPos = findTag(text, 'r', start, end);
        // When findChar finds 'r' at or after start, this pass stops three characters past it, and
        // the rest is drawn by the recursive call below.
        if (rPos >= start) { end = rPos + 3; }

        if (alignMode != '\0') {
            if (alignMode == 'c') {
                // Bit 1 is set and bits 4 and 8 are cleared; the same bit pattern as Graphics
                // HCENTER, LEFT and RIGHT.
                channelEnabled = (channelEnabled | 1) & (~12);
            } else {
                channelEnabled = (channelEnabled | 4) & (~9);
                if (alignMode == 'i') {
                    boolean applyIndent = true;
                    int idx = text.indexOf("{i}", start);
                    if (start < idx && idx < start + len) {
                        // The indent applies only when "{i}" opens the span or directly follows
                        // another token.
                        applyIndent = text.charAt(idx - 1) == '}';
                    }
                    if (applyIndent) { x += Screen.CANVAS_WIDTH / 10; }
                }
            }
        }

        int pos = start;
        int spaceLeft;

        if ((channelEnabled & 1) != 0) {
            spaceLeft = textAreaWidth - measureSpan(fontIdx, text, start, originalLen);
            // Centering becomes a left anchor shifted by half the spare width; textAreaWidth 100 and
            // text width 60 move x by 20.
            x += spaceLeft >> 1;
            channelEnabled = (channelEnabled & ~1) | 4;
        } else if ((channelEnabled & 8) != 0) {
            x += textAreaWidth;
        }

        int tokenStart = pos;
        // 123 is '{' and 125 is '}'; the text between them is never drawn.
        pos = text.indexOf(123, pos);
        while (pos >= 0 && pos < end) {
            x += drawTextRun(fontIdx, g, text, tokenStart, pos - tokenStart, x, y, channelEnabled);
            if ((tokenStart = text.indexOf(125, tokenStart)) >= 0 && tokenStart < end) {
                if (text.charAt(tokenStart - 1) == 't') {
                    int tabWidth = Screen.CANVAS_WIDTH / 10;
                    // The pen always moves to the next stop, even when it already sits on one;
                    // with a stop width of 32, x 40 becomes 64 and x 64 becomes 96.
                    x = (x / tabWidth + 1) * tabWidth;
                }
                pos = ++tokenStart;
            } else {
                // Text after a '{' with no closing '}' is dropped.
                pos = tokenStart = end;
                break;
            }
            tokenStart = pos;
            pos = text.indexOf(123, pos);
        }

        drawTextRun(fontIdx, g, text, tokenStart, end - tokenStart, x, y, channelEnabled);
        if (end < start + len) {
            char prev = alignMode;
            // The mode is cleared so the remainder, drawn with flags 24 at textAreaWidth, ignores the
            // line's alignment.
            alignMode = '\0';
            drawWrappedText(g, fontIdx, text, end, (start + len) - end, -1, 0, y, 24, hasSoftBreaks, textAreaWidth);
            alignMode = prev;
        }
    }

    // Scans backwards for the last "{l}", "{c}" or "{i}" marker before a '|' line separator
    private static final void updateAlignMode(String text, int from) {
        int pos = from;
        while (pos >= 0) {
            char ch;
            if ((ch = text.charAt(pos)) == '|') { alignMode = '\0'; return; }
            // The pos > 1 check keeps pos - 2 in range.
            if (ch == '}' && pos > 1 && text.charAt(pos - 2) == '{') {
                if ((ch = text.charAt(pos - 1)) == 'l' || ch == 'c' || ch == 'i') {
                    alignMode = ch; return;
                }
            }
            pos--;
        }
        alignMode = '\0';
    }

    private static Effect newTextBox() {
        return new Effect(0);
    }

    private static long crc32(byte[] buf, int off, int len) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8 - 1; k >= 0; k--) {
                    if ((c & 1) != 0) { c = 0xEDB88320 ^ (c >>> 1); }
                    else { c = c >>> 1; }
                }
                crcTable[n] = c;
            }
        }
        while (--len >= 0) { crc = crcTable[(crc ^ buf[off++]) & 0xff] ^ (crc >>> 8); }
        // The mask keeps the complemented value as an unsigned 32-bit result; an empty buffer
        // gives 0.
        return (long)(~crc) & 4294967295L;
    }

    private static void createTextBoxes() {
        registerEffect(newTextBox(), 0, Layout.mainTextRect, 1, 1, 15);
        registerEffect(newTextBox(), 1, Layout.lowerTextRect, 1, 1, 15);
        registerEffect(newTextBox(), 2, Layout.lowerTextRect, 1, 1, 15);
        registerEffect(newTextBox(), 3, Layout.mainTextRect, 1, 1, -128);
    }

    private static int getSlotValue() {
        switch (currentScreenId) {
            case 2: case 5: return helpTopic;
            case 10: case 24: return invertTurning;
            case 17: return selectedMission;
            case 38: case 39: return soundOption;
            case 59: return languageChoice;
            // Any other mode indexes dialogDelays, so it must be within that array's bounds.
            default: return dialogDelays[currentScreenId];
        }
    }

    private static void setSlotValue(int newValue) {
        int old = getSlotValue();
        switch (currentScreenId) {
            case 2: case 5: helpTopic = newValue; break;
            case 10: case 24: invertTurning = newValue; break;
            case 17: selectedMission = newValue; break;
            case 38: case 39: soundOption = newValue; break;
            case 59: languageChoice = newValue; break;
            default: dialogDelays[currentScreenId] = newValue; requestRedraw(false); break;
        }
        // Only an actual change triggers the completion check.
        if (newValue != old) { refreshScreenCommands(); }
    }

    private static int getSlotLimit() {
        switch (currentScreenId) {
            case 2: case 5: return 3;
            case 10: case 24: case 38: case 39: return 2;
            case 17: return missionCount;
            default: return listCommandCount;
        }
    }

    public final void run() {
        int threadIndex;
        synchronized (threads) {
            Thread thisThread = Thread.currentThread();
            // Finds which managed slot this thread occupies. threads must hold at least five
            // entries. Slot 0 runs the frame loop, slot 1 the loader and slot 4 runStartup().
            for (threadIndex = 0; (threadIndex < 5) && (threads[threadIndex] != thisThread); threadIndex++);
            if (threadIndex == 5) {
                return; // not one of the managed threads
            }
        }
        try {
            switch (threadIndex) {
                case 0:
                    // Runs until slot 0 no longer holds this thread, for example after
                    // releaseThread(0) in destroyApp().
                    while (!isThreadStale(0)) {
                        long timeStart = Stopwatch.now();

                        synchronized (lock) {
                            tickCounter++;

                            if (eventCount != 0) {
                                // Command word: type in bits 28-31, track in bits 22-27 (63 = none),
                                // further parameters in bits 15-21 and 0-14
                                for (int index = eventCount - 1; index >= 0; index--) {
                                    // 6-bit field: for example, 0x0FC00000 gives 63, which means
                                    // no track.
                                    int track = (eventQueue[index] & 0xfc00000) >> 22;
                                    if (track == 0x3f) {
                                        track = -1;
                                    }

                                    // The shift is arithmetic, so a word with bit 31 set yields a
                                    // type from -8 to -1 and falls to the default branch. Types 2,
                                    // 5 and 7 are the only ones acted on.
                                    switch ((eventQueue[index] & 0xf0000000) >> 28) {
                                        case 2:
                                            drawFrame(index, 2, track);
                                            break;
                                        case 5:
                                            drawFrame(index, 2, -1);
                                            drawFrame(index, 5, track);
                                            break;
                                        case 7:
                                            drawFrame(index, -1, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                for (int count = eventCount, pos = 0; pos < count; pos++) {
                                    switch ((eventQueue[pos] & 0xf0000000) >> 28) {
                                        case 2: { // Playback command
                                            int command = eventQueue[pos];
                                            final int trackId = (command & 0xfc00000) >> 22;
                                            // Volume takes 7 bits (0 to 127), loops takes 15 bits
                                            // (0 to 32767), and the track takes 6 bits.
                                            final int volume = (command & 0x3f8000) >> 15;
                                            final int loops = command & 0x7fff;
                                            final int type = (command & 0xf0000000) >> 28;
                                            // Channel is type - 1, so a type 2 command always
                                            // targets channel 1.
                                            final int channel = type - 1;
                                            boolean trackDone;

                                            resolve: {
                                                // A command for a track with no entry is dropped.
                                                if (trackInfos[trackId] == null) {
                                                    trackDone = true;
                                                    break resolve;
                                                }
                                                if (type != 1) {
                                                    // A track not yet owning channel 1 or 2 may already
                                                    // be playing. In that case, only its volume changes
                                                    // and it takes over the channel.
                                                    if ((trackId != currentSoundIds[1]) && (trackId != currentSoundIds[2])) {
                                                        for (int slot = 0; slot < 1; slot++) {
                                                            if ((soundPlayers[slot] != null) && soundPlayers[slot].isActive(true)
                                                                    && soundPlayers[slot].getTrack().getId() == trackId) {
                                                                findSoundPlayer(trackId).setLevel(volume);
                                                                currentSoundIds[channel] = trackId;
                                                                trackDone = true;
                                                                break resolve;
                                                            }
                                                        }
                                                    } else {
                                                        // The track already owns a channel: only its volume changes
                                                        Playback owner;
                                                        // If paused or no player holds the track, the
                                                        // command stays queued.
                                                        if (!paused && (owner = findSoundPlayer(trackId)) != null) {
                                                            owner.setLevel(volume);
                                                            trackDone = true;
                                                        } else {
                                                            trackDone = false;
                                                        }
                                                        break resolve;
                                                    }
                                                } else if (paused) {
                                                    trackDone = true;
                                                    break resolve;
                                                }

                                                // When paused, or when the channel is disabled or at
                                                // level 0, a track with audio stays queued for
                                                // later. A track without audio is dropped.
                                                if (paused || !(channelEnabled[channel] && (savedChannelLevels[channel] != 0))) {
                                                    trackDone = !trackInfos[trackId].isLooping();
                                                    break resolve;
                                                }

                                                // On channels other than 0, a new track is dropped
                                                // while the track already on the channel has a
                                                // higher priority than the new track. A one-shot
                                                // that has ended keeps its id but has no player.
                                                if ((channel != 0) && (findSoundPlayer(currentSoundIds[channel]) != null)
                                                        && findSoundPlayer(currentSoundIds[channel]).getActivePriority() > trackInfos[trackId].getPriority()) {
                                                    trackDone = true;
                                                    break resolve;
                                                }

                                                Playback targetPlayer = null;
                                                // Reuses an idle player that already holds this
                                                // track. Otherwise, the last idle player found is
                                                // kept for the new track.
                                                for (int slot = 0; slot < 1; slot++) {
                                                    Playback candidate;
                                                    if (((candidate = soundPlayers[slot]) != null) && !candidate.isActive(true)) {
                                                        if (candidate.getTrack() == trackInfos[trackId]) {
                                                            trackDone = candidate.start(loops, volume);
                                                            if (trackDone && (channel != 0)) {
                                                                currentSoundIds[channel] = trackId;
                                                            }
                                                            break resolve;
                                                        }
                                                        targetPlayer = candidate;
                                                    }
                                                }

                                                if (targetPlayer == null) {
                                                    final TrackInfo newTrack = trackInfos[trackId];

                                                    final int newPriority = newTrack.getPriority();
                                                    final int newChannel = newTrack.getChannel();

                                                    int victim = -1;
                                                    int best = Integer.MAX_VALUE;
                                                    for (int slot = 0; slot < 1; slot++) {
                                                        if ((soundPlayers[slot] != null) && soundPlayers[slot].isActive(true)) {
                                                            int activePriority = soundPlayers[slot].getActivePriority();
                                                            int otherChannel = soundPlayers[slot].getTrack().getChannel();
                                                            // An active player may be preempted only while its
                                                            // priority does not exceed the new track's. A
                                                            // new track on channel 0 needs a strictly lower
                                                            // priority to displace a player on another channel.
                                                            // The last qualifying slot wins.
                                                            if ((otherChannel == 0) && (activePriority <= newPriority) && (activePriority <= best)
                                                                    || (otherChannel != 0) && (newChannel == 0) && (activePriority < newPriority) && (activePriority < best)
                                                                    || (otherChannel != 0) && (newChannel != 0) && (activePriority <= newPriority) && (activePriority < best)) {
                                                                victim = slot;
                                                            }
                                                        }
                                                    }
                                                    if (victim != -1) {
                                                        boolean victimLoops = soundPlayers[victim].getTrack().isLooping();
                                                        int victimId = soundPlayers[victim].getTrack().getId();
                                                        int victimChannel = soundPlayers[victim].getTrack().getChannel();
                                                        int level = soundPlayers[victim].getLevel();
                                                        // The preempted player is stopped through a type
                                                        // victimChannel+4 event. It is queued again as a type
                                                        // victimChannel+1 command at its current level, so it
                                                        // can resume later.
                                                        stopSoundsOfType(packEvent(victimChannel + 4, victimId, 0, 0));
                                                        if (victimLoops && (victimChannel != newChannel)) {
                                                            boolean requeue = true;
                                                            for (int other = 0; other < eventCount; other++) {
                                                                int otherType = (eventQueue[other] & 0xf0000000) >> 28;
                                                                int otherTrack = (eventQueue[other] & 0xfc00000) >> 22;

                                                                // No requeue if the queue already holds a stop-all
                                                                // (type 7), a stop for the victim or for every
                                                                // track, or a pending restart of the victim.
                                                                if ((otherType == 7) || (otherType == victimChannel + 4)
                                                                        && ((otherTrack == -1) || (otherTrack == victimId)) || (otherType == victimChannel + 1)
                                                                        && (otherTrack == victimId)) {
                                                                    requeue = false;
                                                                    break;
                                                                }
                                                            }
                                                            if (requeue) {
                                                                queueEvent(victimChannel + 1, victimId, level, 0);
                                                            }
                                                        }
                                                        targetPlayer = soundPlayers[victim];
                                                    }
                                                }
                                                if (targetPlayer != null) {
                                                    targetPlayer.setTrack(trackInfos[trackId]);
                                                    trackDone = targetPlayer.start(loops, volume);
                                                    if (trackDone && (channel != 0)) {
                                                        currentSoundIds[channel] = trackId;
                                                    }
                                                } else {
                                                    trackDone = false;
                                                }
                                            }
                                            if (trackDone) {
                                                // A zeroed word counts as handled and is removed by
                                                // the compaction below. Commands left nonzero stay
                                                // queued and are retried on the next frame.
                                                eventQueue[pos] = 0;
                                            }
                                            break;
                                        }
                                        case 5:
                                            stopSoundsOfType(eventQueue[pos]);
                                            eventQueue[pos] = 0;
                                            break;
                                        case 7:
                                            stopSoundPlayers();
                                            eventQueue[pos] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Drop the handled commands and close the gaps
                                int remaining = eventCount;
                                // Compacts the queue in place, keeping the order of the surviving
                                // commands. eventCount is rebuilt as the number of nonzero
                                // words. For example, [A, 0, B] with a count of 3 becomes [A, B,
                                // 0] with a count of 2.
                                eventCount = 0;
                                for (int pos = 0; pos < remaining; pos++) {
                                    if (eventQueue[pos] == 0) {
                                        for (int next = pos + 1; next < remaining; next++) {
                                            eventQueue[next - 1] = eventQueue[next];
                                        }
                                        eventQueue[remaining - 1] = 0;
                                        remaining--;

                                        // Steps back so the word just shifted into this position
                                        // is examined too.
                                        pos--;
                                    } else {
                                        eventCount++;
                                    }
                                }
                            }
                            // Polls every player once per frame. The returned state is not used
                            // here.
                            for (int slot = 0; slot < 1; slot++) {
                                if (soundPlayers[slot] != null) {
                                    soundPlayers[slot].isActive(true);
                                }
                            }
                            // Trigger marks last for one frame only.
                            for (int ch = 0; ch < 3; ch++) {
                                channelTriggered[ch] = false;
                            }
                        }
                        // Time is taken before render(), so only the locked work counts against
                        // the frame. For example, with cellSize 70, 25 ms of work sleeps 45 ms and
                        // 65 ms of work sleeps the minimum 10.
                        int timeEnd = (int) Stopwatch.now();
                        currentScreen.render();
                        int sleepTime = max(10, cellSize - (timeEnd - (int) timeStart));
                        try { Thread.sleep(sleepTime); } catch(final Exception e) {}
                    }
                    break;
                case 1:
                    while (true) {
                        synchronized(lock) {
                            if (isPaused()) {
                                break;
                            }
                            final int requestedKey = requestedStamp;
                            final int[] requested = requestedEntries;
                            boolean playing = false;
                            for (int slot = 0; slot < 1; slot++) {
                                if ((soundPlayers[slot] != null) && soundPlayers[slot].isActive(true)) {
                                    playing = true;
                                    break;
                                }
                            }
                            boolean finished = false;

                            // No loading is done while any player is active. Progress is reported
                            // as 1 pending.
                            if (playing) {
                                loadProgress[0] = 1;
                                loadProgress[1] = 0;
                            } else {
                                final long now = Stopwatch.now();
                                // First pass: claims the low 24 bits of requestedFlags into
                                // acquiredFlags. Each claimed bit counts as one pending extra.
                                if (!loaderStarted) {
                                    startTime = now;
                                    int pending = 0;
                                    int bits;
                                    if ((bits = (requestedLoadSteps & 0xffffff)) != 0) {
                                        pendingLoadSteps |= bits;
                                        // count the set bits, clearing the lowest one each step
                                        for (int rest = bits; rest != 0; rest &= ~-rest) {
                                            pending++;
                                        }
                                    }
                                    extrasLoaded = pending == 0;
                                    if (!extrasLoaded) {
                                        loadProgress[0] = pending;
                                        loadProgress[1] = 0;
                                    }
                                    loaderStarted = true;
                                } else {
                                    boolean reload = true;
                                    // A reload is needed when forced, when the key changed, or
                                    // when the level data differs in length or content. Both being
                                    // null counts as unchanged.
                                    if (!reloadRequested && (requestedKey == currentStamp)) {
                                        final int[] loaded = loadedEntries;
                                        boolean changed;
                                        if ((requested == null) || (loaded == null)) {
                                            changed = (requested != null) || (loaded != null);
                                        } else if (requested.length != loaded.length) {
                                            changed = true;
                                        } else {
                                            changed = false;
                                            for (int idx = requested.length - 1; idx >= 0; idx--) {
                                                if (requested[idx] != loaded[idx]) {
                                                    changed = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!changed) {
                                            reload = false;
                                            if (stringsLoaded && imagesLoaded && soundsLoaded && extrasLoaded) {
                                                // Even when everything is ready, the loader finishes
                                                // no sooner than 1000 ms after it started.
                                                if (now - startTime >= 1000L) {
                                                    loaderStarted = false;
                                                    finished = true;
                                                }
                                            } else {
                                                final int budget = cellSize;
                                                boolean progressed;

                                                // Load step by step until done or the frame budget is used
                                                do {
                                                    if (!imagesLoaded) {
                                                        imagesLoaded = finishLoading();
                                                        progressed = true;
                                                    } else if (!soundsLoaded) {
                                                        // The audio resource is opened on first use, and
                                                        // both cursors restart from 0.
                                                        if (dataStream == null) {
                                                            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                                                            streamPosition = 0;
                                                            loadIndex = 0;
                                                        }

                                                        soundsLoaded = loadNextSound();
                                                        progressed = true;
                                                    } else if (!stringsLoaded) {
                                                        openResource();
                                                        stringsLoaded = loadNextString();
                                                        progressed = true;
                                                    } else if (!extrasLoaded) {
                                                        extrasLoaded = instance.processLoadStep();
                                                        progressed = true;
                                                    } else {
                                                        progressed = false;
                                                    }
                                                } while (progressed && (Stopwatch.now() - now < budget));
                                            }
                                        }
                                    }
                                    if (reload) {
                                        reloadRequested = false;
                                        currentStamp = requestedKey;
                                        if (requested != null) {
                                            // Copies rather than keeps the requested array, so
                                            // later edits to requestedEntries show up in the comparison.
                                            // The buffer is reused when the length matches.
                                            if ((loadedEntries == null) || (loadedEntries.length != requested.length)) {
                                                loadedEntries = new int[requested.length];
                                            }
                                            System.arraycopy(requested, 0, loadedEntries, 0, requested.length);
                                        } else {
                                            loadedEntries = null;
                                        }

                                        if (extrasLoaded) {
                                            loadProgress[0] = 0;
                                            loadProgress[1] = 0;
                                        }

                                        int missingImages = 0;
                                        for (int idx = 0; idx < imageCount; idx++) {
                                            imageNeeded[idx] = 0;
                                        }
                                        // Entries 0 to 62 are checked. An entry is wanted when
                                        // readEntry(6, entry, 0) shares a bit with loadedKey, or
                                        // when its index appears in the loaded level data. Every
                                        // image of a wanted entry is marked needed.
                                        for (int entry = 0; entry < 63; entry++) {
                                            boolean wanted;
                                            if (frameData[entry] != null) {
                                                if ((readTableCell(6, entry, 0) & currentStamp) == 0) {
                                                    wanted = false;
                                                    if (loadedEntries != null) {
                                                        for (int idx = loadedEntries.length - 1; idx >= 0; idx--) {
                                                            if (loadedEntries[idx] == entry) {
                                                                wanted = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    wanted = true;
                                                }
                                            } else {
                                                wanted = false;
                                            }
                                            if (wanted) {
                                                int entryCount = readFrameEntryCount(entry);

                                                for (int n = 0; n < entryCount; n++) {
                                                    imageNeeded[readEntryAt(entry, n)] = 1;
                                                }
                                            }
                                        }

                                        // Images no longer needed are released. Needed images not
                                        // yet loaded count toward the pending work.
                                        for (int idx = 0; idx < imageCount; idx++) {
                                            if (imageNeeded[idx] == 0) {
                                                images[idx] = null;
                                            } else if (images[idx] == null) {
                                                missingImages++;
                                            }
                                        }

                                        // Image loading restarts from the beginning after every
                                        // reload.
                                        loadIndex = 0;
                                        pixelBlockPending = true;
                                        imagesLoaded = missingImages == 0;

                                        int neededSlots = 0;
                                        for (int slot = 0; slot < 20; slot++) {
                                            boolean needed;
                                            if (needed = isSoundSelected(slot)) {
                                                neededSlots++;
                                            }
                                            // An unneeded slot is cleared, and any player holding
                                            // that track is closed and loses its player.
                                            if (!needed) {
                                                cacheSlots[slot] = null;
                                                for (int p = 0; p < 1; p++) {
                                                    if ((soundPlayers[p] != null) && (soundPlayers[p].getTrack() != null)
                                                            && (soundPlayers[p].getTrack().getId() == slot)) {
                                                        soundPlayers[p].close();
                                                        soundPlayers[p].player = null;
                                                    }
                                                }
                                            }
                                        }
                                        soundsLoaded = neededSlots == 0;
                                        int pendingData;
                                        stringsLoaded = (pendingData = countLoadable()) == 0;
                                        // Adds the outstanding images, sound slots and data to the
                                        // progress total.
                                        loadProgress[0] += missingImages + neededSlots + pendingData;
                                    }
                                }
                            }

                            // The loader thread ends once loading completes.
                            if (finished) {
                                done = true;
                                break;
                            }
                        }
                    }
                    break;
                case 4: runStartup(); break;
                default: break;
            }
        } catch(final Exception e) {}
        synchronized(threads) {
            // Clears the slot only if this thread still owns it, so a thread started into the same
            // slot afterwards is left in place.
            if (!isThreadStale(threadIndex)) {
                releaseThread(threadIndex);
            }
        }
    }

    private static boolean isThreadStale(final int slot) {
        synchronized(threads) {
            return threads[slot] != Thread.currentThread();
        }
    }

    private static boolean isLoaderIdle(final int slot) {
        synchronized(threads) {
            // Checks slot 1 regardless of the argument.
            return threads[1] == null;
        }
    }

    private static void releaseThread(final int slot) {
        synchronized(threads) {
            threads[slot] = null;
        }
    }

    private static void startThread(final int slot, final int count) {
        Thread thread = new Thread(instance);
        thread.setPriority(Thread.MIN_PRIORITY);
        synchronized(threads) {
            // The slot is filled before start(), so the new thread can find its index in run().
            threads[slot] = thread;
        }
        thread.start();
    }

    // Sleeps for the given number of milliseconds
    private static void sleepFor(final int duration) {
        int start = (int) Stopwatch.now();
        int remaining = start + duration - (int) Stopwatch.now();
        // Loops until the clock passes start + duration, sleeping again after an interrupt. The
        // int difference stays correct if the clock value wraps.
        while (remaining >= 0) {
            try {
                Thread.sleep(remaining);
            } catch(final Exception e) {}
            remaining = start + duration - (int) Stopwatch.now();
        }
    }

    public void destroyApp(final boolean unconditional) {
        synchronized(lock) {
            clock.reset();
            // Releasing slot 0 makes the frame loop exit at its next check.
            releaseThread(0);
            // running is only set at the end of runStartup(). Before that, players and resources are
            // left untouched.
            if (!running) { return; }
            stopSoundPlayers();
            releaseResources();
        }
    }

    // Frees the media players once they are stopped. Each player is closed and loses its player,
    // as when the loader drops a slot that is no longer needed.
    private static void releaseResources() {
        for (int p = 0; p < 1; p++) {
            if (soundPlayers[p] != null) {
                soundPlayers[p].close();
                soundPlayers[p].player = null;
            }
        }
    }

    public void startApp() {
        newStartApp();
    }

    private void runStartup() {
        int remainingWait;
        try {
            // Runs on slot 4. It waits 500 ms, loads the tables, then polls until 9000 -
            // progress() drops below 100. For example, a progress() of 8950 ends the wait.
            sleepFor(500);
        } catch (final Exception e1) {
        }
        loadOutfits();
        createTextBoxes();
        loadSoundTable();
        loadStringTable();

        remainingWait = 9000 - progress();

        while (remainingWait >= 100) {
            try {
                sleepFor(remainingWait);
            } catch (final Exception e) {
            }
            remainingWait = 9000 - progress();
        }

        synchronized(lock) {
            // Runs under the lock, so it cannot interleave with a frame or loader step.
            handleCommand(76);
            running = true;
        }
    }

    protected void pauseApp() {
        synchronized(lock) {
            suspendGame();
        }
    }

    // Waits until no other thread holds the lock
    static final void syncBarrier() {
        synchronized(lock) {
        }
    }

    static final void pauseGame() {
        synchronized(lock) {
            suspendGame();
        }
    }

    /**
     * @param g      Graphics
     * @param width  int
     * @param height int
     */
    static final void drawFrame(Graphics g, int width, int height) {
        // The whole frame, including state updates and painting, runs while holding lock.
        synchronized (lock) {
            if (!isPaused()) {
                clock.update();
                // lastFrameTime still holds the previous frame's clock value, because it is only
                // refreshed after the update below. Command 66 is issued on every frame until the
                // scene end is passed or the scene changes.
                if (previousFrameTime >= sceneEndTime) {
                    handleCommand(66);
                }
                // Field 0 of the screen entry packs two actions. The low byte is run every frame
                // and the top byte (taken unsigned by >>>) is run once.
                int entry = readTableCell(0, currentScreenId, 0);
                runAction(entry & 0xff);
                // The one-time entry action and the music wait until at least one frame of this
                // screen has been drawn. frameDrawn is only set at the end of a drawn frame.
                if (frameDrawn) {
                    if (!isPaused) {
                        isPaused = true;
                        runAction(entry >>> 24);
                    }
                    if (!screenMusicStarted) {
                        screenMusicStarted = true;
                        int track;
                        // 255 means the screen has no music
                        if ((track = readTableCell(0, currentScreenId, 1) >> 8 & 0xff) != 255) {
                            playTrack(track, 70, 1);
                        }
                    }
                }
                if (activeMenu != null) {
                    activeMenu.update();
                    syncMenuCommand();
                }
                // Keys released this frame leave the held mask only now, after the menu and the
                // screen actions have seen them. A press and release inside one frame still counts
                // once. Pressed and released are one-frame edges and are cleared together.
                heldActions &= ~releasedActions;
                releasedActions = 0L;
                pressedActions = 0L;
                int key = 32;
                while (--key >= 0) {
                    keyPressedBits[key] &= ~deferredReleaseBits[key];
                    deferredReleaseBits[key] = 0;
                    keyJustPressedBits[key] = 0;
                }
            }
            // The clip is reset to the whole area on every call, even when nothing is redrawn. The
            // pause bar and the loading message below draw straight onto g.
            setClipRect(g, 0, 0, width, height);
            previousFrameTime = clock.getElapsed();
            // The low byte of field 1 forces a redraw every frame; bits 8 to 15 of the same field
            // hold the music track.
            boolean alwaysRedraw = (readTableCell(0, currentScreenId, 1) & 0xff) != 0;
            if (redrawRequested || alwaysRedraw || isPaused()) {
                redrawRequested = false;
                // The full-redraw request is taken over and then cleared before drawing starts. A
                // requestRedraw(true) made while drawing (screens 20, 25, 34 and the test overlay)
                // therefore applies to the next frame, so those screens redraw every frame.
                drawingFullFrame = fullRedrawRequested;
                fullRedrawRequested = false;
                screenGraphics = g;
                // The clip stack is rebuilt each drawn frame. Its first two slots hold the full
                // screen size as the base region that pushRegion and popRegion work against.
                drawIndex = 0;
                panelOriginX = 0;
                panelOriginY = 0;
                screenWidth = drawStateStack[drawIndex++] = Screen.CANVAS_WIDTH;
                screenHeight = drawStateStack[drawIndex++] = Screen.CANVAS_HEIGHT;
                // While paused, the screen is blanked first because every screen is redrawn in
                // full (needsFullRedraw is true).
                if (isPaused()) {
                    screenGraphics.setColor(0);
                    fillRectPositive(screenGraphics, 0, 0, Screen.CANVAS_WIDTH, Screen.CANVAS_HEIGHT);
                }
                switch (currentScreenId) {
                    case 1:
                        showPrompt(0, null, null, true);
                        break;
                    case 2:
                        showPrompt(1, getString(67), null, true);
                        break;
                    case 3:
                        drawBackground();
                        fillScreen(0);
                        break;
                    case 4:
                        drawBackground();
                        showScreen(getLevelLabel(helpTopic), false);
                        break;
                    case 5:
                        renderGame();
                        drawBar(overlayBarStep, 7, true);
                        showDialog(0, 1, getString(67), null, true);
                        drawCommandLabels();
                        break;
                    case 6:
                        if (needsFullRedraw()) {
                            renderGame();
                            fillScreen(0);
                            drawCommandLabels();
                        }
                        break;
                    case 7:
                        invalidateAll();
                        showTextBox(getLevelLabel(helpTopic), true);
                        if (needsFullRedraw()) {
                            drawCommandLabels();
                        }
                        drawHelpBox(Layout.lowerTextRect, Layout.lowerDownArrowRect, Layout.lowerUpArrowRect, 0, 0, false, false, -1);
                        break;
                    case 8:
                        showPrompt(1, getString(68), null, true);
                        break;
                    case 9:
                        drawBackground();
                        drawMenuOptions();
                        break;
                    case 10:
                        showPrompt(2, getString(75), getString(68), true);
                        break;
                    case 11:
                        drawBackground();
                        showDialogPair(getString(17), getString(31));
                        break;
                    case 12:
                        drawBackground();
                        drawMenuOptions();
                        break;
                    case 13:
                        showPrompt(1, getString(trackMode ? 64 : 65), null, true);
                        break;
                    case 15:
                        showTitle();
                        break;
                    case 16:
                        showTitle();
                        break;
                    case 17:
                        {
                            drawBackground();
                            // For example, with height 320, bottomMargin 0 and footerHeight 40,
                            // footerTop is 281. The black area then fills from contentTop down to
                            // and including that row.
                            int footerTop = Layout.fullHeight - Layout.layoutSlot64 - Layout.layoutSlot94 + 1;
                            int contentTop = Layout.mapAreaHeight + Layout.mapAreaY;
                            screenGraphics.setColor(0);
                            fillRectPositive(screenGraphics, 0, contentTop, Layout.fullWidth, footerTop - contentTop + 1);
                            fillGradient(screenGraphics, 0, footerTop, Layout.fullWidth, Layout.layoutSlot94 + 1, 0, 2368321);
                            showDialog(0, 0, null, null, true);
                            drawLevelMap(true);
                            if (isFocusBlocked()) {
                                drawCenteredLabel(1, 0, getString(24), 0);
                            } else {
                                int score = missionBestScores[selectedMission];
                                // The limits are stored offset by 128 and scaled by 100. A stored
                                // -28 gives (100) * 100 = 10000, and a stored -128 gives 0. A
                                // score must be strictly above a limit to reach that medal. A
                                // score of 0 or 1 earns none.
                                int silverLimit = (readTableCell(8, selectedMission, 0) + 128) * 100;
                                int goldLimit = (readTableCell(8, selectedMission, 1) + 128) * 100;
                                int medals = 0;
                                if (score > goldLimit) {
                                    medals = 3;
                                } else if (score > silverLimit) {
                                    medals = 2;
                                } else if (score > 1) {
                                    medals = 1;
                                }
                                drawCenteredLabel(1, 0, missionBestText, 0);
                                int centerX = (Layout.fullWidth >> 1) - 7;
                                // the low 16 bits of a packed region hold its height
                                int centerY = (((int) Layout.labelRowRect & 0xffff) >> 1) - 7;
                                // The medal region is shifted up by two text lines. It must be
                                // balanced by the popRegion below so later regions start from the
                                // same stack.
                                pushPackedPanel(Layout.labelRowRect, 0, -2 * Layout.labelRowHeight);
                                switch (medals) {
                                    case 1:
                                        drawFrame(screenGraphics, 62, centerX, centerY);
                                        break;
                                    case 2:
                                        drawFrame(screenGraphics, 62, centerX - 10, centerY);
                                        drawFrame(screenGraphics, 62, centerX + 10, centerY);
                                        break;
                                    case 3:
                                        drawFrame(screenGraphics, 62, centerX - 22, centerY);
                                        drawFrame(screenGraphics, 62, centerX, centerY);
                                        drawFrame(screenGraphics, 62, centerX + 22, centerY);
                                        break;
                                    default:
                                        break;
                                }
                                popDrawState();
                            }
                            if (needsFullRedraw()) {
                                pushPackedPanel(Layout.layoutRect10, 0, 0);
                                fillScreen(2368321);
                                popDrawState();
                                drawCommandLabels();
                            }
                            break;
                        }
                    case 18:
                        {
                            drawBackground();
                            fillScreen(0);
                            int layoutHeight = Layout.fullHeight;
                            // For example, height 320 gives third = 106, so the gradient starts at
                            // row 215.
                            int third = Layout.fullHeight / 3;
                            fillGradient(screenGraphics, 0, layoutHeight - third + 1, Layout.fullWidth, third, 0, 2368321);
                            drawLevelMap(true);
                            drawContinuePrompt();
                            drawCommandLabels();
                            break;
                        }
                    case 19:
                        showDialogPair(getString(15), getString(32));
                        break;
                    case 20:
                        drawBackground();
                        fillScreen(0);
                        drawSpinnerRing(false);
                        requestRedraw(true);
                        break;
                    case 21:
                        showTitle();
                        break;
                    case 22:
                        // A full redraw (entry, pause, resume) clears what other screens left on
                        // the panels and marks the HUD parts, which renderGame draws next frame.
                        drawBackground();
                        renderGame();
                        if (showRevealBars) {
                            int elapsed = progress();
                            // The fade starts 100 ms into the scene and runs over 500 ms. At 350
                            // ms elapsed it is passed 250.
                            drawBar(elapsed < 100 ? 0 : elapsed - 100, 500, false);
                        }
                        if (needsFullRedraw()) {
                            invalidateAll();
                            pushPackedPanel(Layout.layoutRect08, 0, 0);
                            drawFrame(screenGraphics, 0, screenWidth - 5, screenHeight / 2);
                            popDrawState();
                        }
                        break;
                    case 23:
                        renderGame();
                        drawBar(overlayBarStep, 7, true);
                        showDialog(0, 0, null, null, false);
                        drawCommandLabels();
                        break;
                    case 24:
                        renderGame();
                        drawBar(overlayBarStep, 7, true);
                        showDialog(0, 1, getString(75), null, false);
                        drawCommandLabels();
                        break;
                    case 25:
                        showTextBox(null, false);
                        pushPackedPanel(Layout.lowerPanelRect, 0, 0);
                        drawSpinnerRing(true);
                        popDrawState();
                        requestRedraw(true);
                        break;
                    case 26:
                        showAlert(getString(16), getString(33));
                        break;
                    case 27:
                        showAlert(getString(19), getString(34));
                        break;
                    case 28:
                        showAlert(getString(20), getString(36));
                        break;
                    case 29:
                        showTitle();
                        break;
                    case 30:
                        refreshPanel(1, progress(), 400);
                        // The counter only advances on drawn frames of this screen, so the effect
                        // is scheduled once, on the eleventh drawn frame.
                        if (animStep == 10) {
                            playTrack(5, 70, 0);
                        }
                        animStep++;
                        break;
                    case 31:
                        // When the score gained is 10 or less, a fixed 310 is passed instead of
                        // the elapsed time. This is beyond the 300 length.
                        refreshPanel(1, lastLevelScore - maxOffsetY > 10 ? progress() : 310, 300);
                        if (animStep == 10) {
                            // Effect 0 needs both a completed mission and mission index 14; any
                            // other outcome schedules effect 7.
                            if (isBoundary(finishedLevel) && finishedLevelMission == 14) {
                                playTrack(0, 70, 0);
                            } else {
                                playTrack(7, 70, 0);
                            }
                        }
                        animStep++;
                        break;
                    case 32:
                        refreshPanel(1, 10 + progress(), 10);
                        break;
                    case 33:
                        refreshPanel(1, 10 + progress(), 10);
                        break;
                    case 34:
                        drawBackground();
                        renderGame();
                        drawBarFull(1, 1, true);
                        pushPackedPanel(Layout.lowerPanelRect, 0, 0);
                        drawSpinnerRing(true);
                        popDrawState();
                        requestRedraw(true);
                        break;
                    case 35:
                        refreshPanel(1, 20, 10);
                        break;
                    case 36:
                        showTitle();
                        break;
                    case 37:
                        showTitle();
                        break;
                    case 38:
                        drawTitleBackground(true, true);
                        showDialogText(1, 0, getString(68), null, savedSlotValue, false);
                        showPrompt(2, getString(76), getString(68), true);
                        break;
                    case 39:
                        renderGame();
                        drawBar(overlayBarStep, 7, true);
                        showDialog(0, 1, getString(76), null, false);
                        drawCommandLabels();
                        break;
                    case 40:
                        {
                            Graphics menuGraphics = screenGraphics;
                            int screenW = Screen.CANVAS_WIDTH;
                            int screenH = Screen.CANVAS_HEIGHT;
                            setClipRect(menuGraphics, 0, 0, screenW, screenH);
                            menuGraphics.setColor(16777215);
                            fillRectPositive(menuGraphics, 0, 0, screenW, screenH);
                            Font font = fonts[0];
                            int minRowHeight = font.getHeight() + 2;
                            int available = screenH - minRowHeight;
                            // The row height shrinks so all items fit in the space left below one
                            // row. A count of zero is divided as one. For example, a font height
                            // of 14 gives a minimum of 16. With a 160-pixel screen, available is
                            // 144, and 5 items give 144 / 5 = 28, so rows stay 16.
                            int rowHeight = min(minRowHeight, available / (languageCount == 0 ? 1 : languageCount));
                            menuGraphics.setFont(font);
                            // Rows are centred in the available space. With the numbers above: 72
                            // - (5 * 16 / 2) = 32.
                            int rowY = (available >> 1) - (languageCount * rowHeight >> 1);
                            for (int item = 0; item < languageCount; item++) {
                                String label = getLanguageName(item);
                                if (languageIndex == item) {
                                    menuGraphics.setColor(4473924);
                                    fillRectPositive(menuGraphics, 0, rowY, screenW, rowHeight);
                                    menuGraphics.setColor(16777215);
                                } else {
                                    menuGraphics.setColor(4473924);
                                }
                                menuGraphics.drawString(label, screenW >> 1, rowY + 1, 17);
                                rowY += rowHeight;
                            }
                            if (!isPaused()) {
                                menuGraphics.setColor(4473924);
                                // On screens narrower than 120 only a '>' marker is drawn, and the
                                // break leaves the case without drawing the soft-key labels.
                                if (Screen.CANVAS_WIDTH < 120) {
                                    menuGraphics.drawChar('>', 2, Screen.CANVAS_HEIGHT - 2, 36);
                                    break;
                                }
                                String leftLabel = getSystemText(1);
                                String rightLabel = getSystemText(2);
                                menuGraphics.drawString(leftLabel, 2, Screen.CANVAS_HEIGHT - 2, 36);
                                menuGraphics.drawString(rightLabel, Screen.CANVAS_WIDTH - 2, Screen.CANVAS_HEIGHT - 2, 40);
                            }
                            break;
                        }
                    case 41:
                        {
                            int elapsed = progress();
                            renderGame();
                            drawBar(elapsed, 400, true);
                            drawCommandLabels();
                            // The continue prompt appears only after the 400 ms fade has run its
                            // full length.
                            if (elapsed > 400) {
                                drawContinuePrompt();
                            }
                            break;
                        }
                    case 43:
                        drawPanel(10, 10);
                        if (isBoundary(finishedLevel)) {
                            int starX = (Layout.fullWidth >> 1) - 15;
                            int starY = Layout.mapAreaHeight + Layout.mapAreaY - 37;
                            switch (earnedMedals) {
                                case 1:
                                    drawFrame(screenGraphics, 61, starX, starY);
                                    break;
                                case 2:
                                    drawFrame(screenGraphics, 61, starX - 20, starY);
                                    drawFrame(screenGraphics, 61, starX + 20, starY);
                                    break;
                                case 3:
                                    drawFrame(screenGraphics, 61, starX - 45, starY);
                                    drawFrame(screenGraphics, 61, starX, starY);
                                    drawFrame(screenGraphics, 61, starX + 45, starY);
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawHelpBox(Layout.lowerTextRect, Layout.lowerDownArrowRect, Layout.lowerUpArrowRect, 0, 0, true, true, 1);
                        break;
                    case 44:
                        fillScreen(0);
                        break;
                    case 45:
                        showTitle();
                        break;
                    case 46:
                        showTitle();
                        break;
                    case 47:
                        drawBackground();
                        fillScreen(0);
                        break;
                    case 48:
                        drawBackground();
                        showScreen(getString(69), false);
                        break;
                    case 49:
                        drawBackground();
                        showDialogPair(getString(18), getString(35));
                        break;
                    case 50:
                        showTitle();
                        break;
                    case 51:
                        fillScreen(0);
                        break;
                    case 52:
                        {
                            int elapsed = progress();
                            int index = splashIndex;
                            // each splash image stays for three seconds
                            if (elapsed - splashShownTime > 3000 && index < 2) {
                                index++;
                            }
                            // The image is repainted only on a full redraw or when the shown index
                            // changes. The index advances by at most one per frame and stops at 2,
                            // so three images are shown in turn.
                            if (!needsFullRedraw() && index == splashIndex) {
                                break;
                            }
                            setClipRect(screenGraphics, 0, 0, Screen.CANVAS_WIDTH, Screen.CANVAS_HEIGHT);
                            screenGraphics.setColor(16777215);
                            fillRectPositive(screenGraphics, 0, 0, Screen.CANVAS_WIDTH, Screen.CANVAS_HEIGHT);
                            screenGraphics.drawImage(splashImages[index], Screen.CANVAS_WIDTH >> 1, Screen.CANVAS_HEIGHT >> 1, 3);
                            if (splashIndex != index) {
                                splashIndex = index;
                                splashShownTime = elapsed;
                                // Once the next image is showing, the previous one is dropped so
                                // only the current image stays referenced.
                                if (splashIndex > 0) {
                                    splashImages[splashIndex - 1] = null;
                                }
                            }
                            break;
                        }
                    case 53:
                        if (trackMode) {
                            showDemoEnd();
                        }
                        break;
                    case 54:
                        if (trackMode) {
                            showTitle();
                        }
                        break;
                    case 55:
                        if (trackMode) {
                            showDemoEnd();
                        }
                        break;
                    case 56:
                        if (trackMode) {
                            showDemoEnd();
                        }
                        break;
                    case 57:
                        instance.updateDemoState();
                        break;
                    case 58:
                        if (trackMode) {
                            instance.updateDemoState();
                        }
                        break;
                    case 59:
                        showPrompt(2, getString(73), getString(68), true);
                        break;
                    case 60:
                        drawBackground();
                        drawMenuOptions();
                        break;
                    case 61:
                        drawBackground();
                        drawMenuOptions();
                        break;
                    case 62:
                        showTitle();
                        break;
                    case 63:
                        showTextAndMenu(getString(92), false);
                        break;
                    case 64:
                        showPrompt(2, getString(83), getString(68), true);
                        break;
                    case 65:
                        drawBackground();
                        fillScreen(0);
                        break;
                    case 66:
                        drawBackground();
                        showScreen(getString(84), false);
                        break;
                    case 67:
                        drawBackground();
                        fillScreen(0);
                        break;
                    case 68:
                        drawBackground();
                        showScreen(getString(85), false);
                        break;
                    case 69:
                        showTitle();
                        break;
                    case 70:
                        pushPackedPanel(Layout.fullScreenRect, 0, 0);
                        fillScreen(0);
                        screenGraphics.drawImage(null, screenWidth / 2, screenHeight / 2, 3);
                        popDrawState();
                        drawCommandLabels();
                        break;
                    case 71:
                        showTitle();
                        break;
                    default:
                        break;
                }
                // test overlay stays on screen for 2.5 seconds
                if (testOverlayStartTime > 0) {
                    // testStartTime of 0 means no overlay. It is reset to 0 once the 2.5 seconds
                    // have passed.
                    if (testOverlayStartTime >= clock.getElapsed() - 2500) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, Screen.CANVAS_WIDTH, Screen.CANVAS_HEIGHT);
                        screenGraphics.setColor(0);
                        screenGraphics.drawString(new StringBuffer().append("TST ").append(testBuffer != null).toString(),
                                Screen.CANVAS_WIDTH / 2, Screen.CANVAS_HEIGHT / 2, 17);
                        requestRedraw(true);
                    } else {
                        testOverlayStartTime = 0;
                    }
                }
                // The shared Graphics reference is held only while a frame is being drawn.
                screenGraphics = null;
                drawingFullFrame = false;
                // This marks that the current screen has been drawn at least once, which releases
                // the entry action and the music above.
                frameDrawn = true;
            }
            // The animation tick advances once per frame, whether or not the frame was redrawn.
            advanceFrame();
            if (isPaused()) {
                // The pause bar is at least 44 pixels tall, or a third of the screen if that is
                // taller. A 320-pixel screen gets 106.
                int barHeight = max(44, Screen.CANVAS_HEIGHT / 3);
                g.setFont(fonts[0]);
                g.setColor(0);
                fillRectPositive(g, 0, Screen.CANVAS_HEIGHT - barHeight, Screen.CANVAS_WIDTH, barHeight);
                g.setColor(13421772);
                drawLineSegment(g, 1, Screen.CANVAS_HEIGHT - barHeight + 2, Screen.CANVAS_WIDTH - 2, Screen.CANVAS_HEIGHT - barHeight + 2);
                g.drawString(getSystemText(0), Screen.CANVAS_WIDTH >> 1, Screen.CANVAS_HEIGHT - barHeight + 6, 17);
                g.drawString(getSystemText(3), 2, Screen.CANVAS_HEIGHT - 2, 36);
            }
            if (fontViewerText != null) {
                g.setColor(6710886);
                fillRectPositive(g, 0, 0, width, height);
                // Each line of the message box takes 20 pixels. Each scroll step moves the text up
                // by half the screen height.
                int boxHeight = countLines(fontViewerFont) * 20;
                drawTextInBox(g, 0, -scrollOffset * Screen.CANVAS_HEIGHT / 2, width, boxHeight, fontViewerText,
                        fontViewerFont, fontViewerFont, 6);
            }
            drawReport(g, width, height);
        }
    }

    /**
     * Check if the game is paused and return a boolean
     *
     * @return boolean True / False Paused
     */
    private static boolean isPaused() {
        // State 2 is paused and 1 is running, as set by pauseGame and resumeGame.
        return gameState == 2;
    }

    /**
     * Resume the game from Pause
     */
    private static void resumeGame(boolean bool) {
        // Key state is cleared even when the game is not paused, so keys held across the pause
        // never fire on return.
        heldActions = 0L;
        clearKeyBits();
        // Only a paused game is resumed. The clock restarts before sound resumes and the display
        // is refreshed last.
        if (gameState == 2) {
            gameState = 1;
            clock.resume();
            playTrack(0, 70, 1);
            paused = false;
            for (int i = 0; i < 1; i++) {
                if (soundPlayers[0] != null) {
                    soundPlayers[0].restart();
                }
            }
            requestRedraw(true);
            currentScreen.render();
        }
    }

    /**
     * Pause the running game (the body behind pauseGame and pauseApp)
     */
    private static void suspendGame() {
        // Only a running game can be paused. Repeated calls while paused do nothing.
        if (gameState == 1) {
            gameState = 2;
            heldActions = 0L;
            clearKeyBits();
            paused = true;
            for (int i = 0; i < 1; i++) {
                if (soundPlayers[0] != null) {
                    soundPlayers[0].suspend(true);
                }
            }
            requestRedraw(true);
            // The clock stops only after the sound channels are paused. Scene timing then excludes
            // the time spent paused.
            clock.pause();
            // Channel 0 is stopped at once: the frame loop only takes event types 2, 5 and 7 off
            // the queue, so a queued type 4 stop would stay there for good.
            stopSoundsOfType(packEvent(4, 63, 0, 0));
            currentScreen.render();
        }
    }

    /**
     * Get the actual elapsed time
     *
     * @return int elapsed time
     */
    static final int elapsedTime() {
        return clock.getElapsed();
    }

    /**
     * Returns the time spent in the current scene, limited to the scene's length
     *
     * @return int time in the current scene
     */
    private static int progress() {
        // The time is capped at the scene's length. For a scene from 1000 to 1500 with the clock
        // at 1800, this returns 500, not 800.
        return min(clock.getElapsed() - sceneStartTime, sceneEndTime - sceneStartTime);
    }

    /**
     * A mapped value of -128 means the key has no command. The return value tells whether a
     * command was issued.
     */
    private static boolean fireKey(int index) {
        int code;
        if ((code = keyMap[index]) != -128)
            handleCommand(code);
        return (code != -128);
    }

    /**
     * Request a redraw of the display. The screen will draw on the next tick.
     *
     * @param renderAll Perform a full draw, not just dynamic sprites
     */
    static final void requestRedraw(boolean renderAll) {
        // The full-redraw flag is sticky. A later partial request cannot downgrade it before the
        // next drawn frame clears it.
        redrawRequested = true;
        fullRedrawRequested = fullRedrawRequested || renderAll;
    }

    /**
     * Whether the current frame has to be drawn completely
     *
     * @return boolean Yes/No
     */
    static final boolean needsFullRedraw() {
        // Every frame drawn while paused is a full one.
        return (drawingFullFrame || isPaused());
    }

    /**
     * Clears the current panel to black behind a screen's content. The content drawn after it
     * (fills, texts, the text box) goes on top, so only a full redraw clears.
     */
    private static void drawBackground() {
        if (needsFullRedraw()) {
            fillScreen(0);
        }
    }

    /**
     * Draws the active text box in the lower text area, with its scroll markers. Short texts are
     * centred in the area, as on the result screens.
     */
    private static void drawContinuePrompt() {
        drawHelpBox(Layout.lowerTextRect, Layout.lowerDownArrowRect, Layout.lowerUpArrowRect, 0, 0, true, true, 1);
    }

    /**
     * Counts the lines the loading message takes when wrapped across the screen width in the given
     * font.
     *
     * @param font int font index
     * @return int number of lines
     */
    private static int countLines(int font) {
        int lines = 0;
        int pos = 0;
        int length = fontViewerText.length();
        while (pos < length) {
            int taken = findLineBreak(font, Screen.CANVAS_WIDTH, fontViewerText, pos);
            // A glyph wider than the screen gives 0. It still takes a line of its own, so the count
            // always reaches the end of the text.
            pos += taken > 0 ? taken : 1;
            lines++;
        }
        return lines;
    }

    /**
     * Keeps parentScreens as back-links: parentScreens[s] is the screen that opened s, and 0 ends a chain.
     * With unlink set, the outgoing screen's link is cleared (a "go back" step). If the target
     * already has a link, it is already on the current path, so the links from the outgoing screen
     * back to it are cleared, cutting out the loop instead of growing it. Otherwise the outgoing
     * screen becomes the target's parent.
     */
    private static final void openScreen(int screen, boolean unlink) {
        int prev = currentScreenId;
        if (unlink) {
            parentScreens[prev] = 0;
        } else if (parentScreens[screen] != 0) {
            int node = prev;
            // Stops at 0 as well as at the target, so a broken chain cannot loop forever.
            while (node != screen && node != 0) {
                int next = parentScreens[node];
                parentScreens[node] = 0;
                node = next;
            }
        } else {
            parentScreens[screen] = prev;
        }

        AppTHQswcw.switchingScreen = true;

        int entryAction;
        int kind;
        int value;
        int screenId;

        // Word 0 of the outgoing screen is read before mode changes. Bits 24-31 hold a one-shot
        // action, and bits 8-15 hold an action that runs every time the screen is left.
        int raw = readTableCell(0, currentScreenId, 0);

        // isPaused records that the one-shot action has already run for this screen. It is reset
        // at the switch below, so the next screen gets its own one-shot.
        if (!isPaused) {
            runAction(raw >>> 24);
            isPaused = true;
        }
        runAction(raw >> 8 & 0xff);

        if (activeMenu != null) {
            Effect.closeAll();
        }

        activeMenu = null;
        slotLimit = 0;
        slotValue = 0;
        clearScreenCommands();
        AppTHQswcw.lastKeyPressTime = 0;
        lastKeyReleaseTime = 0;
        // The parentScreens link above was stored under the requested number, so opening 40 links 40,
        // while the screen actually shown is 52.
        currentScreenId = screen;
        if (screen == 40) {
            currentScreenId = 52;
        }
        isPaused = false;
        frameDrawn = false;
        screenMusicStarted = false;

        // Bits 16-23 of the new screen's word 0 are its entry action. It runs after mode, camera
        // and flags are reset, so it sees the new screen.
        entryAction = readTableCell(0, currentScreenId, 0) >> 16 & 0xff;
        runAction(entryAction);

        // The low byte of word 2 picks the screen content: 1 is a text piece, 2 is a slot range
        // kept in slotLimit/slotValue, and any other value adds nothing.
        kind = readTableCell(0, currentScreenId, 2) & 0xff;

        if (kind == 1) {
            Effect piece = getScreenTextBox();
            activeMenu = piece;
            // A nonzero value in bits 16-23 selects string value + 89. Zero means the text is
            // built per screen in the switch below, and screens not listed there get null text.
            value = readTableCell(0, currentScreenId, 2) >> 16 & 0xff;
            String text = null;

            if (value == 0) {
                screenId = currentScreenId;
                AppTHQswcw midlet = instance;
                switch (screenId) {
                    case 4:
                        text = buildTitle();
                        break;
                    case 7:
                        text = midlet.buildTitle();
                        break;
                    case 18:
                        text = getString(selectedMission + 109);
                        break;
                    case 19:
                        text = getString(32);
                        break;
                    case 30: {
                        // A zero endState passes -1 to getString.
                        int msgId = endState == 0 ? -1 : 29;
                        text = buildMessage(9, getString(msgId), null, null, null, null);
                        break;
                    }
                    case 31: {
                        int msgId2 = 12;
                        if (isBoundary(finishedLevel)) {
                            msgId2 = 13;
                            if (finishedLevelMission == 14 && !gameCompletedBefore) {
                                msgId2 = 14;
                            }
                        }
                        text = getString(msgId2);
                        break;
                    }
                    case 32:
                        text = unlockedMissionsText;
                        break;
                    case 33:
                        text = getString(28);
                        break;
                    case 35: {
                        int msgId = 10;
                        int enemyIdx;
                        if (isBoundary(finishedLevel)) {
                            enemyIdx = decodeIndexA(finishedLevel);
                            if (levelScore == missionBestScores[enemyIdx]) {
                                msgId = 11;
                            }
                        }
                        text = buildMessage(msgId, formatNumber(levelScore), null, null, null, null);
                        break;
                    }
                    case 41:
                        text = getString(pendingMessageId);
                        break;
                    case 43:
                        text = buildMessage(21, formatNumber(collectedItems), formatNumber(itemsToCollect), null, null, null);
                        break;
                    case 48: {
                        // getAppProperty returns null when the descriptor lacks the attribute, so
                        // fixed fallback texts are used.
                        String name = instance.getAppProperty("MIDlet-Name");
                        if (name == null) name = "Star Wars - The Clone Wars";
                        String ver = instance.getAppProperty("MIDlet-Version");
                        if (ver == null) ver = "1.0.35";
                        text = buildMessage(95, ver, name, null, null, null);
                        break;
                    }
                    case 53:
                        text = getString(127);
                        break;
                    case 55:
                        text = getString(125);
                        break;
                    case 56:
                        text = getString(126);
                        break;
                    case 57:
                        text = midlet.getDemoUrl();
                        break;
                    case 58:
                        text = instance.getDemoUrl();
                        break;
                }
            } else {
                text = getString(value + 89);
            }

            piece.setText(text);
        } else if (kind == 2) {
            // Clamps the current slot to the last valid index and writes it back. For example,
            // limit 5 and value 7 give 4. A limit of 0 gives -1.
            slotLimit = getSlotLimit();

            slotValue = getSlotValue();
            if (slotValue >= slotLimit) {
                slotValue = slotLimit - 1;
                setSlotValue(slotValue);
            }
        }

        buildScreenCommands();
        clock.update();

        sceneStartTime = clock.getElapsed();
        // When the screen passes condition 66, bits 16-31 of word 1 set a deadline relative to
        // now. For example, now 1000 and 300 give sceneEndTime 1300. A zero means no deadline, which
        // is stored as Integer.MAX_VALUE.
        if (checkCondition(findCommandEntry(66) & 0xff)) {
            int timeValue;
            timeValue = readTableCell(0, currentScreenId, 1) >>> 16;
            if (timeValue > 0) {
                sceneEndTime = sceneStartTime + timeValue;
            } else {
                sceneEndTime = Integer.MAX_VALUE;
            }
        }

        // Cleared before the redraw, so the flag is set only while the switch is in progress.
        AppTHQswcw.switchingScreen = false;
        // Requests a full redraw only when the screen number actually changed.
        requestRedraw(prev != screen);
    }

    /**
     * An entry state of -128 marks an entry that cannot be opened. Input bits are cleared only on
     * success.
     */
    private static final boolean tryOpen(int i) {
        if (keyMap[i] != -128) {
            fireKey(i);
            clearKeyBits();
            return true;
        }
        return false;
    }

    /**
     * -1 means no queued command. handleCommand resets it, so a queued command runs at most once.
     */
    private static boolean runQueuedCommand() {
        if (queuedCommand != -1) {
            return handleCommand(queuedCommand);
        }
        return false;
    }

    private static boolean handleCommand(int command) {
        // Cleared first, so a command that queues another one is not overwritten after it runs.
        queuedCommand = -1;

        // A command owned by the active menu goes to the menu and never reaches the level table.
        if (activeMenu != null && activeMenu.getCommand() == command) {
            activeMenu.showNextPage();
            syncMenuCommand();
            return true;
        }

        int prevMode = currentScreenId;
        // Layout: the low byte is the condition, bits 8-15 are the action, and the upper bits are
        // the result. The signed shift keeps negative results such as -1 to -4.
        int packed = findCommandEntry(command);

        if (!checkCondition(packed & 0xff)) {
            return false;
        }

        runAction(packed >> 8 & 0xff);

        // The result is applied only if the action left the screen unchanged. An action that
        // switched screens has already navigated, and applying the result as well would navigate
        // twice.
        if (prevMode == currentScreenId) {
            return processResult(packed >> 16);
        }
        return false;
    }

    /**
     * Actions 0, 1, 9, 13, 21, 31, 32 and unknown ids do nothing.
     */
    private static final void runAction(int action) {
        switch (action) {
            case 1:
                return;
            case 2:
                saveSlotValue();
                playTrackOne();
                return;
            case 3:
                updateTransition(AppTHQswcw.currentStamp, 128, true);
                return;
            case 4:
                updateTransition(AppTHQswcw.currentStamp, 2, true);
                return;
            case 5:
                queueDefaultEvent();
                musicStopped = true;
                return;
            case 6:
                saveSlotValue();
                stopMusic(1000);
                return;
            case 7:
                updateTransition(AppTHQswcw.currentStamp, 32, true);
                return;
            case 8:
                cheatUsed = false;
                progressStarted = false;
                AppTHQswcw.currentLevel = 0;
                completedMissionMask = 0;
                selectedMission = 0;
                return;
            case 9:
                return;
            case 10: {
                int value = AppTHQswcw.currentLevel;
                int id = decodeIndex(value);
                int bits;
                if (isSpecialTheme()) {
                    bits = 134217728;
                } else if (id == 0) {
                    bits = 64;
                } else if (id == 1) {
                    bits = 16;
                } else {
                    bits = 32;
                }
                // Shifts the decoded index above bit 12. For example, index 2 gives 4096 << 2 =
                // 16384. Indexes above 18 would push the bit past bit 31.
                int idx = 4096 << decodeIndexA(value);
                updateTransition(0x80d | bits | idx, 64, true);
                return;
            }
            case 11:
                updateTransition(3073, 0, true);
                return;
            case 12:
                updateTransition(AppTHQswcw.currentStamp, 8, true);
                return;
            case 13:
                return;
            case 14: {
                int idx = selectedMission;
                AppTHQswcw.currentLevel = missionFirstLevels[idx];
                return;
            }
            case 15: {
                resetAnim();

                playTrack(2 + levelPhase, 70, 1000);
                return;
            }
            case 16: {
                updateLevel();
                if (debugInfoMode) {
                    updateLevel();
                }
                return;
            }
            case 17: {
                levelFinishedOnce = true;
                finishedLevel = AppTHQswcw.currentLevel;
                finishedLevelMission = decodeIndexA(finishedLevel);
                progressStarted = true;
                newlyUnlockedMissions = 0;

                if (isBoundary(finishedLevel)) {
                    int idx = finishedLevelMission;
                    int cur = missionBestScores[idx];
                    if (levelScore > cur) {
                        missionBestScores[idx] = levelScore;
                    }

                    // Bitmask of the slots visible before the score update, one bit per slot, so
                    // missionCount must stay below 32.
                    int old = 0;
                    int i = AppTHQswcw.missionCount;
                    while (--i >= 0) {
                        if (!isItemHidden(i)) {
                            old |= 1 << i;
                        }
                    }

                    // Tested before this result's bit is added below, so it reflects the progress
                    // made before this result.
                    if (completedMissionMask < 32767 && completedMissionMask >= 0) {
                        gameCompletedBefore = false;
                    } else {
                        gameCompletedBefore = true;
                    }

                    int finishedMission = decodeIndexA(finishedLevel);
                    completedMissionMask |= 1 << finishedMission;

                    int visibleAfter = 0;
                    i = AppTHQswcw.missionCount;
                    while (--i >= 0) {
                        if (!isItemHidden(i)) {
                            visibleAfter |= 1 << i;
                        }
                    }

                    // Keeps only the slots that became visible through this result. For example,
                    // old 0b0011 and new 0b0111 give 0b0100. Action 24 lists these slots.
                    newlyUnlockedMissions = visibleAfter & ~old;

                    int found = -1;
                    for (int k = 0; k < AppTHQswcw.missionCount; ++k) {
                        if (!isItemHidden(k)) {
                            boolean missionDone = false;
                            if (isBitSet(k)) {
                                missionDone = true;
                            }
                            if (!missionDone) {
                                found = k;
                                break;
                            }
                        }
                    }

                    // With no visible unfinished slot left, the score stays on the slot just
                    // completed.
                    if (found == -1) {
                        found = finishedMission;
                    }
                    AppTHQswcw.currentLevel = missionFirstLevels[found];
                } else {
                    // Wraps around at levelCount. A levelCount of 0 would throw ArithmeticException.
                    AppTHQswcw.currentLevel = (AppTHQswcw.currentLevel + 1) % levelCount;
                    lastLevelScore = levelScore;
                }

                selectedMission = decodeIndexA(AppTHQswcw.currentLevel);
                levelJustFinished = true;

                if (!isBoundary(finishedLevel)) {
                    return;
                }

                // Thresholds are tested from the highest down and must be strictly exceeded. A
                // value equal to rankHigh only reaches rank 2.
                if (levelScore > goldScoreLimit) {
                    earnedMedals = 3;
                } else if (levelScore > silverScoreLimit) {
                    earnedMedals = 2;
                } else if (levelScore > bronzeScoreLimit) {
                    earnedMedals = 1;
                } else {
                    earnedMedals = 0;
                }
                return;
            }
            case 18:
                overlayBarStep = 0;
                return;
            case 19:
                resetAnim();
                return;
            case 20:
                selectedMission = decodeIndexA(AppTHQswcw.currentLevel);
                levelJustFinished = false;
                return;
            case 21:
                return;
            case 22: {
                saveSlotValue();
                playTrackOne();

                int idx = selectedMission;
                int missionBest = missionBestScores[idx];
                setLevelLabel(missionBest);
                return;
            }
            case 23: {
                int old = AppTHQswcw.currentLevel;
                int missionOfLevel = decodeIndexA(old);
                int missionStartLevel = missionFirstLevels[missionOfLevel];
                AppTHQswcw.currentLevel = missionStartLevel;
                selectedMission = decodeIndexA(AppTHQswcw.currentLevel);
                return;
            }
            case 24: {
                // Produces string 30 followed by one '|'-terminated name per bit set in
                // newlyUnlockedMissions, so it depends on action 17 having run first.
                String targets = getString(30);
                textBuffer.setLength(0);
                textBuffer.append(targets);
                textBuffer.append('|');
                for (int i = 0; i < AppTHQswcw.missionCount; ++i) {
                    if ((newlyUnlockedMissions & 1 << i) != 0) {
                        textBuffer.append(getString(i + 132));
                        textBuffer.append('|');
                    }
                }
                unlockedMissionsText = textBuffer.toString();
                return;
            }
            case 25: {
                AppTHQswcw midlet = AppTHQswcw.instance;
                midlet.setLanguage(languageIndex);
                return;
            }
            case 26: {
                int step = dirY(getHeldDirection(false));
                if (step != 0) {
                    setLanguageIndex(languageIndex + step);
                    clearKeyBits();

                    heldActions = 0;
                    requestRedraw(true);
                }
                return;
            }
            case 27:
                pendingMessageId = -1;
                clearKeyBits();

                heldActions = 0;
                return;
            case 28:
                showRevealBars = true;
                return;
            case 29: {
                musicStopped = true;
                playerUnit = -1;
                levelsLoaded = false;
                spawnEnemies = true;
                cameraZoom = 200;
                tutorialDone = false;

                // The view sits between the top and bottom HUD bars, with a 1-pixel margin on each
                // side.
                viewX = 1;
                viewY = Layout.topBarHeight + 1;
                viewWidth = Screen.CANVAS_WIDTH - 2;
                viewHeight = Screen.CANVAS_HEIGHT - (Layout.topBarHeight + Layout.bottomBarHeight) - 2;
                // left, top, width and height packed into one value
                viewRect = (long) viewX << 48 | (long) viewY << 32 | viewWidth << 16 | viewHeight;

                viewWidthUnits = scaleUp(viewWidth);
                viewHeightUnits = scaleUp(viewHeight);
                // Covers the view with 24-pixel tiles plus one spare column for partial scrolling,
                // and a second spare when the width is not a multiple of 24. For example, 176
                // gives 7 + 2 = 9 tiles (216 px), and 168 gives 7 + 1 = 8.
                viewTileCols = viewWidth / 24 + (viewWidth % 24 > 0 ? 2 : 1);
                viewTileRows = viewHeight / 24 + (viewHeight % 24 > 0 ? 2 : 1);
                tileWidth = viewTileCols * 24;
                tileHeight = viewTileRows * 24;
                int scale = vectorLength(viewWidthUnits / 2 + 98304, viewHeightUnits / 2 + 98304);
                layerCount = scale;
                spawnRange = scale;
                // Zoom may grow to 7/6 of the fitted scale. For example, 120 allows up to 140.
                // Integer division rounds down.
                despawnRange = scale * 7 / 6;
                // For example, a line height of 16 gives 16 * 9 / 24 = 6.
                colCount = Layout.layoutSlot146 * 9 / 24;

                updateLayout();
                invalidateAll();
                markDirty(true);

                // Centres on the selected unit only when no command, click or menu action is
                // pending. Otherwise the saved view position is restored.
                if (playerUnit >= 0 && pendingMessageId == -1 && lastCommand == -1 && threatLevel == -1) {
                    centerView(posX[playerUnit], posY[playerUnit], true);
                } else {
                    centerView(viewCenterX, viewCenterY, true);
                }

                heldActions = 0;
                clearKeyBits();

                String cheat = AppTHQswcw.instance.getAppProperty("Enable-Cheats");
                // Only the exact text TRUE, after trimming, enables cheats. An absent attribute or
                // any other value leaves them off.
                debugMode = cheat != null && "TRUE".equals(cheat.trim());
                cheatLevel = -1;

                String demo = ((MIDlet) AppTHQswcw.instance).getAppProperty("Demo-Mode");
                demoMode = demo != null && "TRUE".equals(demo.trim());

                clearAllState();
                levelJustFinished = false;
                cameraLocked = false;
                gameCompletedBefore = false;
                fireIntervals = new int[4];
                return;
            }
            case 30:
                updateTransition(AppTHQswcw.currentStamp | 1, 37, false);
                return;
            case 31:
                return;
            case 32:
                return;
            case 33: {
                int m = currentScreenId;
                int key;
                if (m == 1) {
                    // -1 means the values have not been captured. They are saved on the first pass
                    // in screen 1 and dropped again by action 36.
                    if (baseline == -1) {
                        baseline = getSlotValue();
                        titleScrollEnd = getSlotLimit();
                    }
                    advanceFrame();
                } else if (m == 23) {
                    overlayBarStep++;
                } else {
                    advanceFrame();
                }

                key = getHeldDirection(false);
                // Vertical input only resets the idle timer and input bits here. A horizontal step
                // applies only when the slot range is non-empty.
                if (dirY(key) != 0) {
                    heldActions = 0;
                    clearKeyBits();
                } else {
                    int dx = dirX(key);
                    int now = clock.getElapsed();

                    if (dx != 0) {
                        int maxVal = getSlotLimit();

                        if (maxVal != 0) {
                            pendingSlotStep = dx;
                            originX = now;
                            stepSlotValue();
                            clearKeyBits();

                            heldActions = 0;
                            requestRedraw(true);
                        }

                        if (m == 17) {
                            int idx = selectedMission;
                            int missionBest = missionBestScores[idx];
                            setLevelLabel(missionBest);
                        }
                    }
                }
                return;
            }
            case 34: {
                originX = -1;
                stepSlotValue();
                clearKeyBits();

                heldActions = 0;
                if (currentScreenId == 23) {
                    overlayBarStep = 7;
                }

                cameraLocked = false;
                return;
            }
            case 35:
                updateTransition(2051, 512, true);
                return;
            case 36:
                baseline = -1;
                titleScrollEnd = -1;
                saveSlotValue();
                playTrackOne();
                return;
            case 37:
                updateTransition(128, 0, true);
                return;
            case 38:
                saveSlotValue();
                return;
            case 39:
                setSlotValue(min(savedSlotValue, getSlotLimit()));
                return;
            case 40: {
                // Staged loader advanced one step per call. Stages 1-4 each load one resource
                // group, and stages 0 and 5 are idle frames. Later calls poll progress() until it
                // reaches 9000, then queue command 76. The counter keeps increasing on every call.
                switch (startupLoadStep) {
                    case 0:
                    case 5:
                        break;
                    case 1:
                        loadOutfits();
                        break;
                    case 2:
                        loadSoundTable();
                        break;
                    case 3:
                        loadStringTable();
                        break;
                    case 4:
                        createTextBoxes();
                        break;
                    default:
                        if (progress() >= 9000) {
                            queuedCommand = 76;
                            running = true;
                        }
                        break;
                }
                startupLoadStep++;
                return;
            }
            case 41:
                splashImages = null;
                return;
            case 42:
                updateTransition(2051, 128, true);
                return;
            case 43:
                if (demoMode) {
                    trackMode = true;
                }
                return;
            case 44:
                updateTransition(AppTHQswcw.currentStamp, 256, true);
                return;
            case 45:
                updateTransition(AppTHQswcw.currentStamp, 0, true);
                return;
            case 46:
                queueDefaultEvent();
                musicStopped = true;
                reloadRequested = true;
                return;
            case 47: {
                saveSlotValue();
                setSlotValue(languageIndex);
                return;
            }
            case 48:
                playTrackOne();
                return;
            case 49:
                updateTransition(2049, 0, false);
                return;
            case 50: {
                boolean flag = true;
                setChannelEnabled(flag, 1);
                savedSoundLevel = (byte) channelLevels[1];
                return;
            }
            case 51: {
                boolean flag2 = false;
                setChannelEnabled(flag2, 1);
                savedSoundLevel = (byte) channelLevels[1];
                return;
            }
            case 52:
                titleScrollStart = getSlotValue();
                cameraDistance = getSlotLimit();
                return;
            case 53: {
                if (stepLoader(0x101 | AppTHQswcw.currentStamp)) {
                    requestedLoadSteps = 0;
                    queuedCommand = 74;
                }
                return;
            }
            case 54:
                queueDefaultEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Result codes: 0 means nothing happened (returns false). -3 means consumed without
     * navigating. -2 runs the screen's back command. -1 exits the application. -4 returns to the
     * previous screen and unlinks it. 1-71 open that screen. 72 and above select a conditional
     * list.
     */
    private static final boolean processResult(int result) {
        if (result == 0) {
            return false;
        }
        if (result == -3) {
            return true;
        }
        if (result == -2) {
            int idx = dialogDelays[currentScreenId];
            handleCommand(listCommands[idx]);
        } else if (result == -1) {
            currentScreenId = 0;
            clearScreenCommands();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (result == -4) {
            int prev = parentScreens[currentScreenId];
            openScreen(prev, true);
        } else {
            if (result >= 72) {
                // Records are scanned from the list start until one passes its condition. There is
                // no end marker, so each list must end with a record whose condition always
                // passes, such as 10 or an unknown id.
                int rec = readTableCell(2, result - 72, 0);

                while (true) {
                    int entry = readTableCell(3, rec, 0);
                    if (checkCondition(entry & 0xff)) {
                        runAction(entry >> 8 & 0xff);
                        // Recursive, so a list record may itself point to another list or screen.
                        processResult(entry >> 16);
                        return true;
                    }
                    rec++;
                }
            }
            openScreen(result, false);
        }
        return true;
    }

    /**
     * The low 7 bits select the test, and bit 7 inverts it. For example, 0x84 passes when
     * levelJustFinished is false. Unknown ids, including 0, pass.
     */
    private static final boolean checkCondition(int condId) {
        int masked = condId & 0x7f;
        boolean pass = true;

        switch (masked) {
            case 1: {
                pass = false;
                Effect piece = getScreenTextBox();
                if (piece != null) {
                    pass = Effect.isFinished();
                }
                break;
            }
            case 2:
                pass = isFocusBlocked();
                break;
            case 3:
                pass = false;
                break;
            case 4:
                pass = levelJustFinished;
                break;
            case 5:
                pass = progressStarted;
                break;
            case 6: {
                int m = currentScreenId;
                // Has a side effect: in screens 38 and 39 the flag is synced from soundOption before
                // the test.
                if (m == 38 || m == 39) {
                    boolean soundEnabled = false;
                    if (soundOption == 1) {
                        soundEnabled = true;
                    }
                    setChannelEnabled(soundEnabled, 1);
                }

                boolean settingsChanged = true;
                if (savedSoundLevel == channelLevels[1]) {
                    settingsChanged = savedInvertTurning != AppTHQswcw.invertTurning;
                }
                pass = settingsChanged;
                break;
            }
            case 7: {
                boolean lastOfMission = isBoundary(finishedLevel);
                if (lastOfMission && finishedLevelMission == 14 && !gameCompletedBefore) {
                    pass = true;
                } else {
                    pass = false;
                }
                break;
            }
            case 8:
                pass = (newlyUnlockedMissions != 0);
                break;
            case 9:
                pass = levelFinishedOnce;
                break;
            case 10:
                pass = true;
                break;
            case 11: {
                // Keeps only the languages that appear in the built-in list, in the order the
                // descriptor gives them. Without the attribute the whole built-in list is used.
                String langProp = instance.getAppProperty("Multi-Language-Options");
                if (langProp == null) {
                    languageCodes = "en,de,es,fr,it";
                } else {
                    langProp = langProp.trim();
                    int count = countItems(langProp);
                    StringBuffer sb = new StringBuffer();
                    int idx = 0;

                    while (idx < count) {
                        String item = splitField(langProp, idx, ',');
                        if (indexOfLanguage("en,de,es,fr,it", item) != -1) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(item);
                        }
                        idx++;
                    }

                    languageCodes = sb.toString();
                }

                languageCount = countItems(languageCodes);
                languageIndex = -1;

                // A single language is applied directly, and the test fails, so the chooser is
                // skipped. Otherwise the saved "la" record is used when it is in range. A missing
                // or out-of-range value opens the chooser, and the test passes.
                if (languageCount == 1) {
                    setLanguageIndex(0);
                    pass = false;
                } else {
                    loadRecord("la");

                    if (languageIndex < 0 || languageIndex >= languageCount) {
                        detectLanguage();
                        if (languageIndex == -1) {
                            setLanguageIndex(0);
                        }
                        pass = true;
                    } else {
                        setLanguageIndex(languageIndex);
                        pass = false;
                    }
                }
                break;
            }
            case 12:
                pass = demoMode;
                break;
            case 13:
                pass = false;
                break;
            case 14: {
                if (demoMode && finishedLevel == 1) {
                    pass = true;
                } else {
                    pass = false;
                }
                break;
            }
            case 15:
                pass = trackMode;
                break;
            case 16: {
                boolean moreLangs = languageCount > 1;
                pass = moreLangs;
                break;
            }
            case 17: {
                // Passes when the selected slot differs from the language currently applied.
                int cur = getSlotValue();
                boolean changed = cur != languageIndex;
                pass = changed;
                break;
            }
            case 18:
                pass = false;
                break;
            default:
                break;
        }

        if (condId > 127) {
            pass = !pass;
        }
        return pass;
    }

    /**
     * Centres the camera on the world position x,y. The centre is clamped so the view stays on
     * the map, and a map smaller than the view keeps the camera on its middle. isInBounds tests
     * against the visible rectangle stored here. snap redraws the whole tile cache; a plain move
     * leaves renderGame to draw only the strips that scrolled into view.
     */
    private static void centerView(int x, int y, boolean snap) {
        // cameraW and cameraH are the visible part of the board in world units (updateLayout).
        int halfW = cameraW / 2;
        int halfH = cameraH / 2;
        x = clamp(x, halfW, scaleUp(mapWidth * 24) - halfW);
        y = clamp(y, halfH, scaleUp(mapHeight * 24) - halfH);
        boolean moved = x != viewCenterX || y != viewCenterY;
        viewCenterX = x;
        viewCenterY = y;
        visibleLeft = x - halfW;
        visibleRight = x + halfW;
        visibleTop = y - halfH;
        visibleBottom = y + halfH;
        if (snap || moved) {
            markDirty(snap);
        }
    }

    /**
     * Distance from the view centre to a corner dx,dy away, in the same units: the radius of the
     * circle around the camera that covers the whole view. For example, 3 and 4 give 5.
     */
    private static int vectorLength(int dx, int dy) {
        long square = (long) dx * dx + (long) dy * dy;
        // integer square root, two bits per step, as in findBestMove
        long remainder = 0L;
        long root = 0L;
        for (int step = 0; step < 32; step++) {
            root <<= 1;
            remainder = (remainder << 2) + (square >>> 62);
            square <<= 2;
            long trial;
            if ((trial = (root << 1) + 1L) <= remainder) {
                remainder -= trial;
                root += 1L;
            }
        }
        return (int) root;
    }

    /**
     * The label under the mission selector of screen 17: the best score of the selected mission.
     */
    private static void setLevelLabel(int score) {
        missionBestText = formatNumber(score);
    }

	private static void syncMenuCommand() {
	    if(activeMenu!=null) {
	        int menuCommand = activeMenu.getPageCommand();
	        if(syncedMenuCommand!=menuCommand) {
	            // Slots 0 and 5 of keyMap are dropped before the new command is added, so a command
	            // change never leaves the old selection marked.
	            removeScreenCommand(keyMap[0]);
	            removeScreenCommand(keyMap[5]);
	            if(menuCommand!=-128) {
	                syncedMenuCommand = menuCommand;
	                addScreenCommand(menuCommand);
	            } else {
	                syncedMenuCommand=-128;
	                refreshScreenCommands();
	            }
	            requestRedraw(true);
	        }
	    }
	}
	
    static final void refreshScreenCommands() {
        if ( switchingScreen ) return;
        byte[] cellMask = dialogLines[currentScreenId];
        boolean needsRebuild = false;
        int index, cellId;
        
	    // Walks the 72 cells of dialogLines[currentScreenId] (9 bytes of 8 bits). A set bit means cell
	    // index*8+bit takes part, so cell 10 is byte 1, bit 2.
	    mainLoop: for(index = 0; index < 9; index++) {
	        byte maskByte = cellMask[index];
	        cellId = (index<<3);
	        for (int bit = 0; bit < 8; bit++) {
	            if ((maskByte & 1 << bit) != 0) {
	                // A rebuild is needed as soon as one cell's condition result and hasScreenCommand
	                // disagree. One mismatch is enough, so the scan stops at the first.
	                if (!checkCondition(findCommandEntry(cellId)&0xff)) {
	                    if(hasScreenCommand(cellId)) {
	                        needsRebuild = true;
	                        break mainLoop;
	                    } 
	                } else if (!hasScreenCommand(cellId)) {
	                    needsRebuild = true;
	                    break mainLoop;
	                }
	            }
	            cellId++;
	        }
	    }
	    
	    // Targets are rebuilt from scratch rather than patched: clear, re-add both passes, then
	    // redraw.
	    if ( needsRebuild ) {
	        clearScreenCommands();
	        buildScreenCommands();
	        requestRedraw( true );
	    }
	}
	
    private static final int findCommandEntry(int cell) {
        // The lookup key packs the cell into the high 16 bits and mode into the low ones. For
        // example, mode 2 and cell 10 give 0xA0002. The key stays unique only while mode fits in
        // 16 bits.
        cell = currentScreenId | cell << 16;
        int tableId = 4;
        int size = tableRowCounts[tableId]&0xffff;
        int foundPos = -1;
        for(int idx=0; idx<size; idx++) {
            if ( readTableCell( tableId, idx, 0) == cell ) {
                foundPos = idx;
                break;
            }
        }
        // A missing entry yields 0, which callers still pass through checkCondition.
        if (foundPos == -1 )
            return 0;
        return readTableCell( tableId, foundPos, 1 );
    }
    
    // First pass adds the type-2 targets, second pass the others.
    private static final void buildScreenCommands() {
        boolean firstPass = true;
        do {
            byte[] cellMask = dialogLines[currentScreenId];
            for(int index = 0; index < 9; index++) {
                byte maskByte = cellMask[index];
                int cellId = (index << 3);
                for (int i = 0; i < 8; i++) {
                    if ((maskByte & 1 << i) != 0) {
                        boolean isListCommand = readTableCell( 1, cellId, 0 ) == 2;
                        if((firstPass && isListCommand) || (!firstPass && !isListCommand)) {
                            if (checkCondition(findCommandEntry(cellId)&0xff)) {
                                addScreenCommand(cellId);
                            }
                        }
                    }
                    cellId++;
                }
            }
            if ( !firstPass ) break;
            int listSelection;
            // Between the passes, a positive delay for this mode is clamped to the number of
            // type-2 targets just added, minus one. For example, with 3 added a delay of 5 becomes
            // 2.
            if( (listSelection=dialogDelays[currentScreenId]) >0 && listSelection > listCommandCount-1 ) dialogDelays[currentScreenId]=listCommandCount-1;
            firstPass = false;
        } while( true );
        // Forcing the -128 sentinel first means syncMenuCommand acts only when the menu holds a
        // real level. With no level it does not call back into refreshScreenCommands.
        syncedMenuCommand = -128;
        syncMenuCommand();
    }
    
    /**
     * Type-2 targets go into a list in listCommands, counted by listCommandCount. Every other type keeps one
     * target in keyMap[type], replacing any earlier one.
     */
    private static void addScreenCommand( int commandId ) {
        int type = 0;
        if((type=readTableCell(1, commandId, 0))==2) {
            listCommands[listCommandCount++]=commandId;
            return;
        }
        keyMap[type] = commandId;
    }
    
    private static void removeScreenCommand( int commandId ) {
        // -128 marks an empty keyMap slot, so removing it does nothing.
        if(commandId==-128) return;
        int type = 0;
        if((type=readTableCell(1, commandId, 0))==2) {
            for(int idx=0; idx<listCommandCount; idx++) {
                if(listCommands[idx]==commandId) {
                    // Removes only the first match by shifting the tail left; the last array cell
                    // keeps a stale copy beyond listCommandCount.
                    System.arraycopy( listCommands, idx+1, listCommands, idx, listCommands.length - (idx+1) );
                    listCommandCount--;
                    return;
                }
            }
            return;
        }
        keyMap[type] = -128;
    }
    
    private static final boolean hasScreenCommand( int commandId ) {
        int type = 0;
        if((type=readTableCell(1, commandId, 0))==2) {
            boolean found = false;
            for(int i=0; i<listCommandCount; i++) {
                if(listCommands[i]==commandId) {
                    found = true;
                    break;
                }
            }
            if (found) return true;
        } else {
            if ( keyMap[type] == commandId ) return true;
        }
        return false;
    }
    
    /**
     * Empties the type-2 list and sets every keyMap slot to the -128 sentinel.
     */
    private static final void clearScreenCommands() {
        listCommandCount = 0;
        for(int index=0; index<keyMap.length; index++) keyMap[index]=-128;
    }

	    /**
	     * On failure the slot is left untouched; on success flag 4 is set without recording its
	     * tick.
	     */
	    private static boolean moveBox(int slot, int pattern, boolean ignored, boolean pickRandom) {
	        int angleToBox;
	        if ((angleToBox = findBestMove(pattern, false, pickRandom, posX[groupLeader[slot]], posY[groupLeader[slot]])) != -1) {
	            setUnitHeading(groupType[slot], groupLeader[slot], angleToBox);
	            setFlagBit(slot, 4, true, false);
	            return true;
	        }
	        return false;
	    }
	    
	    /**
	     * Searches an 11x11 tile window around the start position. It returns a direction bucket
	     * toward the chosen tile's centre, or -1 if no box tile qualifies. The chosen tile is also
	     * left in targetPointX and targetPointY.
	     */
	    private static int findBestMove(int pattern, boolean markedOnly, boolean pickRandom, int fromX, int fromY) {
	        int tileX = toTile(fromX);
	        int tileY = toTile(fromY);
	        if (pickRandom) {
	            Stopwatch.random.setSeed(abs((int) System.currentTimeMillis()));
	        }
	        int bestDistance = Integer.MAX_VALUE;
	        targetPointX = -1;
	        targetPointY = -1;
	        for (int x = tileX + 5; x >= tileX - 5; x--) {
	            for (int y = tileY + 5; y >= tileY - 5; y--) {
	                // Pattern 0 accepts diagonals only; pattern 1 adds the same row and column;
	                // any other value accepts every cell.
	                boolean inPattern = pattern == 0
	                        ? abs(x - tileX) == abs(y - tileY)
	                        : pattern != 1 || abs(x - tileX) == abs(y - tileY) || x == tileX || y == tileY;
	                if (inPattern) {
	                    byte tile = getTile(x, y);
	                    // markedOnly additionally requires bit 0 of the tile. Cells off the map
	                    // read as 0 and never count as boxes.
	                    if (markedOnly && (tile & 1) == 1 && isBoxTile(tile) || !markedOnly && isBoxTile(tile)) {
	                        if (pickRandom) {
	                            // The first hit is always kept, and each later hit replaces it
	                            // with a 1-in-5 chance, so later cells in scan order are not
	                            // favoured evenly.
	                            if (targetPointX == -1 || randomBelow(5) == 0) {
	                                targetPointX = x;
	                                targetPointY = y;
	                            }
	                        } else {
	                            int dx = x - tileX;
	                            int dy = y - tileY;
	                            long square = dx * dx + dy * dy;
	                            // integer square root, two bits per step
	                            long remainder = 0L;
	                            long root = 0L;
	                            // Thirty-two steps cover all 64 bits of square. For example,
	                            // square 50 gives root 7.
	                            for (int step = 0; step < 32; step++) {
	                                root <<= 1;
	                                remainder = (remainder << 2) + (square >>> 62);
	                                square <<= 2;
	                                long trial;
	                                if ((trial = (root << 1) + 1L) <= remainder) {
	                                    remainder -= trial;
	                                    root += 1L;
	                                }
	                            }
	                            int distance;
	                            // A strict less-than keeps the first tile of equal distance, and
	                            // since the scan runs from +5 down, higher x and y win ties.
	                            if ((distance = (int) root) < bestDistance) {
	                                bestDistance = distance;
	                                targetPointX = x;
	                                targetPointY = y;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        if (targetPointX != -1 && targetPointY != -1) {
	            return angleOf(tileCenter(targetPointX) - fromX, tileCenter(targetPointY) - fromY);
	        }
	        return -1;
	    }
    
	

    private static byte getTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 0;
        return logicTileMap[y * mapWidth + x];
    }
    
    /**
     * Unlike getTile there is no bounds check, so x and y must lie inside the map.
     */
    private static void setTile( int x, int y, byte newTile, boolean force ) {
        logicTileMap[y * mapWidth + x] = newTile;
        if ( force ) markDirtyRect( x, x, y, y );
    }

    private static boolean isBlockingTile(int tile) {
        // Tests bit 'tile' of the mask; bits 15, 24, 25, 29, 30 and 31 are set. Java masks the
        // shift to 5 bits, so tile 33 tests bit 1.
        return (0xe3008000 & 1 << tile) != 0;
    }

    private static boolean isPassableTile(int tile) {
        return (0xe2e08000 & 1 << tile) != 0;
    }
    
    private static boolean isBoxTile(int tile) {
        return tile >= 6 && tile <= 13;
    }
    
    private static void markDirty(boolean full) {
        cacheDirty = true;
        fullRedraw = fullRedraw || full;
        // A full redraw supersedes any pending area repaint, and both flags only ever accumulate
        // here.
        areaRepaint = areaRepaint && !fullRedraw;
    }
    
    /**
     * Columns go into dirtyMinCol and dirtyMaxCol, rows into dirtyMinRow and dirtyMaxRow. Each call
     * overwrites the previous rectangle rather than extending it.
     */
    private static void markDirtyRect(int x1, int x2, int y1, int y2) {
        cacheDirty = true;
        areaRepaint=true;
        dirtyMinCol = x1;
        dirtyMaxCol = x2;
        dirtyMinRow = y1;
        dirtyMaxRow = y2;
    }
    
    private static void drawVerticalStrip(int fromX, int toX, int y, int offsetY) {
        for (int x = toX; x >= fromX; x--) {
            // Offsets wrap within the back buffer. For example, x=10 with tileWidth 96 gives 240 %
            // 96 = 48.
            int offsetX = (x * 24) % tileWidth;
            drawTile(backBuffer, x, y, offsetX, offsetY);
        }
    }
    
    private static void drawHorizontalStrip(int fromY, int toY, int x, int offsetX) {
        for (int y = fromY; y <= toY; y++) {
            int offsetY = (y * 24) % tileHeight;
            drawTile(backBuffer, x, y, offsetX, offsetY);
        }
    }
	    
    private static void drawTile(Graphics gc, int x, int y, int offsetX, int offsetY) {
        byte tile;
        if ((tile = getDisplayTile(x, y)) != 0) {
            if (tile == 1) {
                drawTileSprite(gc, 26, offsetX, offsetY, 0);
            } else if (tile == 24) {
                drawTileSprite(gc, 29, offsetX, offsetY, 0);
            } else if (tile == 4) {
                drawTileSprite(gc, 27, offsetX, offsetY, 0);
            } else if (tile == 3) {
                drawTileSprite(gc, 28, offsetX, offsetY, 0);
            } else if (isBlockedCell(x, y, false)) {
                int theme = decodeIndex(currentLevel);
                // A theme value other than 0, 1 or 2 leaves the previous colour in effect.
                if (isSpecialTheme()) gc.setColor(3883601);
                else if (theme == 2) gc.setColor(2190485);
		        else if (theme == 0) gc.setColor(3022871);
		        else if (theme == 1) gc.setColor(2965283);
                fillRectPositive(gc, offsetX, offsetY, 24, 24);
                if (!isBlockedCell(x, y + 1, true)) drawTileSprite(gc, 32, offsetX, offsetY, 0);
                else if (!isBlockedCell(x + 1, y, true)) {
                    if (!isBlockedCell(x, y - 1, true)) {
                        if (!isBlockedCell(x + 1, y - 1, true)) drawTileSprite(gc, 30, offsetX, offsetY, 3);
                    } else drawTileSprite(gc, 24, offsetX, offsetY, 2);
                } else if (!isBlockedCell(x, y - 1, true)) {
                    if (!isBlockedCell(x - 1, y, true)) {
                        if (!isBlockedCell(x - 1, y - 1, true)) drawTileSprite(gc, 30, offsetX, offsetY, 0);
                    } else drawTileSprite(gc, 24, offsetX, offsetY, 3);
                } else if (!isBlockedCell(x - 1, y, true)) drawTileSprite(gc, 24, offsetX, offsetY, 0);
                else if (!isBlockedCell(x + 1, y + 1, true)) drawTileSprite(gc, 24, offsetX, offsetY, 2);
                else if (!isBlockedCell(x - 1, y + 1, true)) drawTileSprite(gc, 24, offsetX, offsetY, 0);
                else if (!isBlockedCell(x + 1, y - 1, true)) drawTileSprite(gc, 31, offsetX, offsetY, 3);
                else if (!isBlockedCell(x - 1, y - 1, true)) drawTileSprite(gc, 31, offsetX, offsetY, 0);
            } else {
                drawTileSprite(gc, 25, offsetX, offsetY, 0);
            }
        } else {
            drawTileSprite(gc, 25, offsetX, offsetY, 0);
        }
        // The overlay frame is drawn at the tile's centre: 12 is half the 24-pixel tile.
        if ( (tile=getTile(x,y)) !=0 && tile == 25) drawFrame(gc, 12, offsetX + 12, offsetY + 12 );
    }

    private static byte getDisplayTile(int x, int y) {
        // Off-map cells read as 25, which is in the blocking mask, so the map edge always blocks.
        // Bit 7 of displayTileMap is stripped here.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 25;
        return (byte) (displayTileMap[y * mapWidth + x]&127);
    }

    private static boolean isBlockedAt(int px, int py, boolean softBlock) {
        return isBlockedCell(toTile(px), toTile(py), softBlock);
    }

    private static boolean isBlockedCell(int x, int y, boolean softBlock) {
        byte displayTile = getDisplayTile(x, y);
        byte tile = getTile(x, y);
        // Tile 18 blocks only when the cell above is also 18. With softBlock, display tile 24
        // stops blocking. Logic tiles 2 and 3 block regardless.
        return (displayTile == 18 && (getDisplayTile(x, y - 1) == 18))
                || (!softBlock && isBlockingTile(displayTile))
                || (softBlock && displayTile != 24 && isBlockingTile(displayTile))
                || tile == 3
                || tile == 2;
	    }
	    
	    private static boolean isBlockedOffset(int px, int py, int angle, int radius, boolean softBlock) {
			return isBlockedAt(px + cosLookup(angle, radius), py + sinLookup(angle, radius), softBlock);
	    }

    private static void drawTileSprite(Graphics gc, int frame, int x, int y, int transform) {
        // Each theme owns 9 consecutive frames, and special themes use the block at 27. For
        // example, theme 2 with frame 26 draws frame 44.
        if (isSpecialTheme()) drawFrameAt(gc, frame + 27, x, y, transform);
        else drawFrameAt(gc, frame + decodeIndex(currentLevel) * 9, x, y, transform);
    }

    private static boolean isSpecialTheme() {
        return currentLevel == 7 || currentLevel == 14 || currentLevel == 3;
    }
    
    /**
     * Only tokens 0 and 1 are replaced. The shared messageBuffer makes this non-reentrant.
     */
    private static String buildMessage(int id, String param1, String param2, String param3, String param4, String param5) {
        messageBuffer.setLength(0);
        messageBuffer.append(getString(id));
        if (param1 != null) replaceTokens(messageBuffer, 0, param1);
        if (param2 != null) replaceTokens(messageBuffer, 1, param2);
        return messageBuffer.toString();
    }

    private static String formatNumber(int n) {
        textBuffer.setLength(0);
        textBuffer.append(n);
        return textBuffer.toString();
    }
    /**
     * The checks are tried in priority order. The codes pair MIDP game actions with number keys:
     * UP(1) with KEY_NUM2(50), DOWN(6) with 8, LEFT(2) with 4, RIGHT(5) with 6.
     */
    private static int getHeldDirection(boolean ignored) {
        if (isUpHeld(false)) return 1;
        if (isDownHeld(false)) return 4;
        if (isLeftHeld(false)) return 8;
        if (isRightHeld(false)) return 2;
        return 0;
    }
    
    /**
     * Same bits as getHeldDirection, but combined, so diagonal input can set two bits.
     */
    private static int getHeldDirectionMask(boolean ignored) {
        int i = 0;
        if (isUpHeld(false)) i = 1;
        if (isDownHeld(false)) i |= 4;
        if (isLeftHeld(false)) i |= 8;
        if (isRightHeld(false)) i |= 2;
        return i;
    }

    private static boolean isDownHeld(boolean ignored) {
        return isKeyDown(6) || isKeyPressedBit(56);
    }

    private static boolean isUpHeld(boolean ignored) {
        return isKeyDown(1) || isKeyPressedBit(50);
    }
    private static boolean isLeftHeld(boolean ignored) {
        return isKeyDown(2) || isKeyPressedBit(52);
    }
    
    private static boolean isRightHeld(boolean ignored) {
        return isKeyDown(5) || isKeyPressedBit(54);
    }

    /**
     * 8 is the MIDP FIRE game action and 53 is KEY_NUM5.
     */
    private static boolean isFireKey(int key) {
        return mapGameAction(key) == 8 || key == 53;
    }
    
    /**
     * An event is queued only for a present sprite whose height is 1. musicStopped is cleared either
     * way; stopMusic sets it again.
     */
    private static void playTrack ( int index, int limit, int tickBudget ) {
		if ( trackInfos[index] != null && trackInfos[index].getChannel() == 1 ) {
			queueEvent( 2, index, 70, tickBudget );
		}
		musicStopped = false;
	}

    private static void stopMusic(int ignored) {
		queueEvent( 5, 63, 0, 1000 );
		musicStopped = true;
	}
	
	private static void playTrackOne() {
		playTrack( 1, 70, 1000 );
	}
	
    private void updateDemoState() {
        if (demoMode) {
            showDemoEnd();
        }
    }
    
    
    private static void showDemoEnd() {
        if (demoMode) {
			showTextAndMenu( getString(124), getScreenTextBox() != null );
			drawHelpBox( Layout.mainTextRect, Layout.mainDownArrowRect, Layout.mainUpArrowRect, 0, 0, true, false, -1 );
        }
    }

        
    private String getDemoUrl() {
        String value = this.getAppProperty("Demo-Mode-Game-Url");
        // getAppProperty returns null when the descriptor lacks the key.
        if ( value == null ) value = "N/A";
        return buildMessage( 105, value, null, null, null, null );
    }
    
	private static void rememberSoundLevel() {
		savedSoundLevel = (byte)channelLevels[1];
	}
	
	private static void resetSettings() {
		rememberSoundLevel();
		invertTurning = 0;
		savedInvertTurning = 0;
	}
	
	/**
	 * Maps a position to the range holding it when ranges lie end to end. For example, lengths
	 * {3,4,5} and position 5 give 1. A position past the total gives -1.
	 */
	private static int findIndexInRanges(int startPos, int rangeCount, byte[] rangeLengths, boolean unused) {
		int remaining = startPos;
		for (int i = 0; i < rangeCount; i++) {
			int limit = rangeLengths[i];
			if (remaining < limit) {
				return i;
			}
			remaining -= limit;
		}
		return -1;
	}
	
	private static int angleOf(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		
		int mag = dy < 0 ? -dy : dy;
		int bucket;
		if (dx >= 0) {
			bucket = 64 - polyApprox(fixedDivide(dx - mag, dx + mag));
		} else {
			bucket = 192 - polyApprox(fixedDivide(dx + mag, mag - dx));
		}
		
		// The zero vector maps to 0. Right-pointing vectors centre on 64 and left-pointing ones on
		// 192, and negative dy is mirrored as 512 minus the bucket.
		return dy < 0 ? 512 - bucket : bucket;
	}
	
	private static void resetProgress() {
		cheatUsed = false;
		progressStarted = false;
		currentLevel = 0;
		completedMissionMask = 0;
		
		// Only the first missionCount counters are cleared.
		int i = missionCount;
		while (--i >= 0) {
			missionBestScores[i] = 0;
		}
		
		applySavedState(0);
	}
	
	private static void clearAllState() {
		for (int i = 0xF; i >= 0; i--) {
			clearSlotEntry(i);
		}
		for (int i = 23; i >= 0; i--) {
			resetSlot(i, true);
			if (i < 16) {
				clearSlotData(i);
			}
			if (i < 8) {
				clearTileFlags(i);
			}
		}
		// itemIndex may lie outside the first 8 entries, so it is cleared separately before being
		// reset to -1, meaning none.
		if (itemIndex >= 0) {
			clearTileFlags(itemIndex);
		}
		itemIndex = -1;
	}
	
	private static void clearTileFlags(int id) {
		objectKinds[id] = (byte)-128;
		objectSprites[id] = 0;
	}
	
	private static void clearSlotData(int id) {
		// Every int slot here stores a byte-cast value: (byte)255 is -1, so the cleared marker is
		// -1, not 255, and unitState gets -128.
		unitState[id] = (byte)-128;
		unitGroup[id] = (byte)255;
		unitGroupPlace[id] = (byte)255;
		nextInGroup[id] = (byte)255;
		prevInGroup[id] = (byte)255;
		heading[id] = (byte)255;
		lastTurnTick[id] = (byte)255;
		unitStepX[id] = 0;
		unitStepY[id] = 0;
		unitTile[id] = (byte)255;
		unitFlags[id] = 0;
		unitFlagTick[id] = 0;
		recoilTicks[id] = 0;
		lastBlockedTick[id] = -1;
		wanderCount[id] = 0;
		unitHeight[id] = 0;
	}
	
	/**
	 * bit is a mask, not a position: 4 sets bit 2. The tick is recorded only when checkChanged is
	 * set and the bit actually flips.
	 */
	private static void setFlagBit(int id, int bit, boolean value, boolean checkChanged) {
		boolean oldBit = (groupFlags[id] & bit) != 0;
		if (value) {
			groupFlags[id] |= bit;
		} else {
			groupFlags[id] &= ~bit;
		}
		if (checkChanged && oldBit != value) {
			groupFlagTick[id] = tick;
		}
	}
	
	private static boolean hasFlagBit(int id, int bit) {
		return (groupFlags[id] & bit) != 0 ? true : false;
	}
	
	private static void setHistoryFlag(int id, int bit, boolean value, boolean trackTiming) {
		boolean oldBit = (unitFlags[id] & bit) != 0;
		if (value) {
			unitFlags[id] |= bit;
		} else {
			unitFlags[id] &= ~bit;
		}
		if (trackTiming && oldBit != value) {
			unitFlagTick[id] = tick;
		}
	}
	
	private static boolean hasHistoryFlag(int id, int bit) {
		return (unitFlags[id] & bit) != 0 ? true : false;
	}
	
	private static void resetSlot(int listIndex, boolean setDefaultStack) {
		if (setDefaultStack) {
			drawOrder[listIndex] = listIndex;
		}
		
		posX[listIndex] = 0;
		posY[listIndex] = 0;
	}
	
	private static void clearSlotEntry(int i) {
		groupType[i] = (byte)-1;
		groupLeader[i] = (byte)-1;
		groupState[i] = (byte)-128;
		groupStartX[i] = 0;
		groupStartY[i] = 0;
		groupX[i] = 0;
		groupY[i] = 0;
		groupSize[i] = (byte)-1;
		groupTail[i] = (byte)-1;
		groupFlags[i] = 0;
		groupFlagTick[i] = 0;
	}
	
	/**
	 * Takes the highest-numbered free slot (groupState == -128) and returns -1 when all 16 are in
	 * use. config must not be -128, or the slot would still read as free.
	 */
	private static int allocateSlot(byte type, byte config, byte value, int spawnPosX, int spawnPosY, byte state, int spawnAngle) {
		int i = -1;
		int j = 0xF;
		while (true) {
			if (j >= 0) {
				if (groupState[j] == -128) {
					i = j;
					break;
				}
				j--;
			} else {
				break;
			}
		}
		
		if (i == -1) {
			return -1;
		}
		
		// Only types other than 0 and 5 raise enemyGroupCount, which decayValue then uses to scale values
		// down.
		if ((255 & type) != 0 && (255 & type) != 5) {
			enemyGroupCount++;
		}
		
		groupState[i] = config;
		groupType[i] = type;
		// -2 marks allocated but not yet assigned, distinct from -1 for a cleared slot.
		groupLeader[i] = (byte)-2;
		groupStartX[i] = spawnPosX;
		groupStartY[i] = spawnPosY;
		groupX[i] = spawnPosX;
		groupY[i] = spawnPosY;
		groupSize[i] = state;
		groupTail[i] = (byte)-2;
		groupFlags[i] = 0;
		groupFlagTick[i] = 0;
		groupHeading[i] = spawnAngle;
		
		return i;
	}
	
	private static byte decayValue(byte kind, byte baseValue) {
		if ((255 & kind) == 0 || (255 & kind) == 5) {
			return baseValue;
		}
		// For example, value 8 with enemyGroupCount 4 gives 8*12/16 = 6. Once enemyGroupCount reaches 16 the
		// result is clamped to 1.
		return (byte)max(1, baseValue * (16 - enemyGroupCount) / 16);
	}

    private static void resetAnim() {
        // Clearing startedSpriteMask lets drawFlagOnce latch its bits again from a fresh 32-tick wait.
        startedSpriteMask = 0;
        animTicks = 0;
    }

    private static boolean isFocusBlocked() {
        int menu = selectedMission;
        int copy1 = menu;
        int copy2 = menu;
        return isItemHidden(menu);
    }

    // The high flag bit requires all masked bits to be set; otherwise any one of them is enough.
    private static boolean isItemHidden(int index) {
        // In demo mode every item past index 1 is hidden, whatever its flags.
        if (demoMode && index > 1) {
            return true;
        }
        int bits;
        // Bit 28 is the flag and is masked out of the requirement set; bit 31 stays in it. Flags
        // 0x10000003 need both bits 0 and 1 of completedMissionMask, plain 0x3 needs either one, and a zero
        // mask never hides the item in either case.
        int hasFlag = ((bits = missionUnlockMasks[index]) & 0x10000000) != 0 ? 1 : 0;
        int mask = bits & 0xefffffff;
        if (hasFlag != 0) {
            if ((completedMissionMask & mask) != mask) {
                return true;
            }
            return false;
        }
        if (mask != 0 && (completedMissionMask & mask) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isBitSet(int bit) {
        if ((completedMissionMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    // Pixels (24 per tile) to fixed-point board units.
    private static int scaleUp(int value) {
        // 2048 units per pixel, so one 24-px tile is 49152 units. The product overflows int above
        // about 43690 pixels.
        return value * 49152 / 24;
    }

    private static int scaleDown(int value) {
        // Truncates toward zero: any value below 2048 gives 0.
        return value * 24 / 49152;
    }

    private static void updateLayout() {
        int w;
        // When the map is narrower than the area, it is centred. For example, 5 tiles are 120 px,
        // and in 176 px the board starts 28 px in. Otherwise it fills the whole area.
        if ((w = mapWidth * 24) < viewWidth) {
            boardScreenX = viewX + (viewWidth - w) / 2;
            boardWidthPx = w;
        } else {
            boardScreenX = viewX;
            boardWidthPx = viewWidth;
        }
        int h;
        if ((h = mapHeight * 24) < viewHeight) {
            boardScreenY = viewY + (viewHeight - h) / 2;
            boardHeightPx = h;
        } else {
            boardScreenY = viewY;
            boardHeightPx = viewHeight;
        }
        cameraW = scaleUp(boardWidthPx);
        cameraH = scaleUp(boardHeightPx);
    }

    private static void drawMarker(Graphics graphics, int x, int y, int targetX, int targetY, int slot, boolean flowToTarget, boolean flowFromTarget) {
        // playerGroup -128 means there is no slot, and nothing is drawn.
        if (playerGroup != -128 && !isActive()) {
            byte steps = groupSize[playerGroup];
            // With flowToTarget set the marker stops once the slot's time reaches the step count.
            if (flowToTarget && unitGroupPlace[slot] >= steps) {
                return;
            }
            int slotIndex = AppTHQswcw.playerUnit;
            // Follows nextInGroup links from playerUnit a random number of times, so the start
            // point is a random node along that chain.
            int hops = randomBelow(steps);
            while (--hops >= 0) {
                slotIndex = nextInGroup[slotIndex];
            }
            int rawX = posX[slotIndex];
            int rawY = posY[slotIndex];
            int fromX = scaleDown(rawX) - x;
            int fromY = scaleDown(rawY) - y - 12;
            targetY -= 12;
            // Phase cycles 1 to 5, offset by slot so neighbouring markers are out of step. For
            // example, tick 7 and slot 1 give phase 1.
            int phase = 1 + (tick + slot * 3) % 5;
            Graphics graphics1 = graphics;
            // The clip rectangle is kept in these four fields and set back after the marker is
            // drawn.
            savedClipX = graphics.getClipX();
            savedClipY = graphics1.getClipY();
            savedClipWidth = graphics1.getClipWidth();
            savedClipHeight = graphics1.getClipHeight();
            if (flowToTarget) {
                // Moves from the source toward the target in fifths and reaches the target at
                // phase 5.
                int px = fromX + phase * (targetX - fromX) / 5;
                int py = fromY + phase * (targetY - fromY) / 5;
                if (graphics == backBuffer) {
                    fillRectPositive(graphics, px - 5, py - 5, 10, 10);
                } else {
                    fillCircle(graphics, px - 5, py - 5, 10, 10);
                }
                int color = 39423;
                Graphics graphics2 = graphics;
                graphics.setColor(color);
                drawLineSegment(graphics, targetX - 1, targetY, fromX - 1, fromY);
                drawLineSegment(graphics, targetX, targetY - 1, fromX, fromY - 1);
                drawLineSegment(graphics, targetX + 2, targetY, fromX + 2, fromY);
                drawLineSegment(graphics, targetX, targetY + 2, fromX, fromY + 2);
                int color2 = 52479;
                Graphics graphics3 = graphics;
                graphics.setColor(color2);
                drawLineSegment(graphics, targetX, targetY, fromX, fromY);
                drawLineSegment(graphics, targetX + 1, targetY, fromX + 1, fromY);
                int color3 = 16777215;
                Graphics graphics4 = graphics;
                graphics.setColor(color3);
                drawLineSegment(graphics, targetX, targetY + 1, fromX, fromY + 1);
            } else if (flowFromTarget) {
                // Moves from the target toward the source in sevenths with steps 2 to 6, so it
                // never sits on either end.
                int px = targetX + (phase + 1) * (fromX - targetX) / 7;
                int py = targetY + (phase + 1) * (fromY - targetY) / 7;
                if (graphics == backBuffer) {
                    fillRectPositive(graphics, px - 5, py - 5, 10, 10);
                } else {
                    fillCircle(graphics, px - 5, py - 5, 10, 10);
                }
                int color = 16729156;
                Graphics graphics2 = graphics;
                graphics.setColor(color);
                drawLineSegment(graphics, targetX - 1, targetY, fromX - 1, fromY);
                drawLineSegment(graphics, targetX, targetY - 1, fromX, fromY - 1);
                drawLineSegment(graphics, targetX + 2, targetY, fromX + 2, fromY);
                drawLineSegment(graphics, targetX, targetY + 2, fromX, fromY + 2);
                int color2 = 16746632;
                Graphics graphics3 = graphics;
                graphics.setColor(color2);
                drawLineSegment(graphics, targetX, targetY, fromX, fromY);
                int color3 = 16772846;
                Graphics graphics4 = graphics;
                graphics.setColor(color3);
                drawLineSegment(graphics, targetX, targetY + 1, fromX, fromY + 1);
            }
            Graphics graphics2 = graphics;
            setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            // lastAnimTick -1 means no pick yet. The delay is rerolled only after more than
            // animDelay ticks have passed.
            if (lastAnimTick == -1 || tick - lastAnimTick > animDelay) {
                lastAnimTick = tick;
                int pick;
                // A negative tick gives a negative remainder, matches no case and keeps the
                // previous delay.
                switch (pick = tick % 3) {
                    case 0:
                        animDelay = 17;
                        break;
                    case 1:
                        animDelay = 25;
                        break;
                    case 2:
                        animDelay = 30;
                        break;
                    default:
                        break;
                }
                int color = 40;
                int colorCopy = pick + 8;
                musicStopped = false;
            }
            return;
        }
    }

    private static boolean isInBounds(int x, int y) {
        // All four edges are inclusive.
        if (x >= visibleLeft && x <= visibleRight && y >= visibleTop && y <= visibleBottom) {
            return true;
        }
        return false;
    }

    private static void drawFlagOnce(int bit, int spriteFrame, int spriteWidth, int frameX, int frameY) {
        int drawn;
        // Once set, the bit stays in startedSpriteMask and the frame is drawn on every later call until
        // resetAnim clears it. It can only be set after 32 animTicks, when frameX is outside the band
        // set by spriteWidth.
        if ((drawn = (startedSpriteMask & 1 << bit) != 0 ? 1 : 0) == 0 && animTicks >= 32 && (frameX <= -spriteWidth / 2 || frameX >= Layout.fullWidth + spriteWidth / 2)) {
            startedSpriteMask |= 1 << bit;
            drawn = 1;
        }
        if (drawn != 0) {
            drawFrame(screenGraphics, spriteFrame, frameX, frameY);
        }
    }

    private static int easeInOut(int from, int to, int easeTime, int easeDuration) {
        int t = clamp(easeTime, 0, easeDuration);
        int signedSpan;
        int spanSize = abs(signedSpan = to - from);
        // The angle argument runs from 384 at t = 0 to 640 at t = easeDuration. Adding spanSize and halving maps a
        // lookup in -spanSize..spanSize onto 0..spanSize. easeDuration must be nonzero, and equal ends return from.
        return from + signum(signedSpan) * (sinLookup(384 + (t << 8) / easeDuration, spanSize) + spanSize) / 2;
    }

    private static int easeOut(int from, int to, int easeTime, int easeDuration) {
        int t = clamp(easeTime, 0, easeDuration);
        int diff = to - from;
        // The angle runs from 0 to 128 as t goes from 0 to easeDuration, and easeDuration must be nonzero.
        return from + sinLookup((t << 7) / easeDuration, abs(diff)) * signum(diff);
    }

    private static void fillGradient(Graphics graphics, int x, int y, int w, int h, int startColor, int endColor) {
        int bands;
        // h must be at least 6. Below 3 there are no bands and h / bands throws; from 3 to 5 the
        // single band makes the colour weight 0 / 0.
        int count = bands = h / 3;
        int end = endColor;
        int start = 0;
        int size = count;
        // The band colours are cached until size or colours change.
        if (AppTHQswcw.gradientColors == null || size != gradientSize || gradientStart != start || gradientEnd != end) {
            AppTHQswcw.gradientColors = new int[size];
            gradientSize = size;
            gradientStart = start;
            gradientEnd = end;
            int[] colors = AppTHQswcw.gradientColors;
            int from = end;
            int to = start;
            int last = colors.length - 1;
            for (int k = 0; k <= last; k++) {
                int rev = last - k;
                int pos = k;
                int top = from;
                int span = rev;
                int base = to;
                // The weight runs from 0 to 256 over the bands, so the first band is exactly the
                // start colour and the last exactly the end. Ten bands give weights 0, 28, 56, ...
                // 256.
                colors[k] = blendColor(to, top, (pos << 8) / (span + pos));
            }
        }
        // Rows beyond bands * bandH stay unpainted. For example, h 32 gives 10 bands of 3 rows and
        // leaves 2 rows bare.
        int bandH = h / bands;
        for (int b = 0; b < bands; b++) {
            int color = AppTHQswcw.gradientColors[b];
            Graphics graphics1 = graphics;
            graphics.setColor(color);
            fillRectPositive(graphics, 0, y + b * bandH, w, bandH);
        }
    }

    private static void drawArrowHead(Graphics graphics, int x, int y, int w, int h, int color, int arrowDirection) {
        int c = color;
        Graphics graphics1 = graphics;
        graphics.setColor(c);
        // Modes 1 and 4 draw horizontal lines; the rest draw vertical ones. Modes 4 and 2 start at
        // the top or left, the others at the far edge.
        int runLength = arrowDirection != 1 && arrowDirection != 4 ? h - 1 : w - 1;
        int k = 0;
        while (runLength >= 0) {
            int off = arrowDirection != 4 && arrowDirection != 2 ? h - k - 1 : k;
            if (arrowDirection != 1 && arrowDirection != 4) {
                drawLineSegment(graphics, x + off, y + k, x + off, y + k + runLength);
            } else {
                drawLineSegment(graphics, x + k, y + off, x + k + runLength, y + off);
            }
            // Each line is 2 shorter and starts 1 further in, which forms a triangle. With w 5 in
            // mode 4, lines of length 4, 2 and 0 go on rows 0, 1 and 2.
            runLength -= 2;
            k++;
        }
    }

    private static boolean drawHelpBox(long cell, long downArrowRect, long upArrowRect, int originX, int originY, boolean centerText, boolean fitToText, int padding) {
        Effect helpBox;
        if ((helpBox = getScreenTextBox()) == null) {
            return false;
        }
        helpBox.centered = centerText;
        // The cell packs four 16-bit fields: x in bits 48 to 63, y in 32 to 47, width in 16 to 31
        // and height in the low 16.
        int cellX = (int) (cell >> 48) & 0xffff;
        int cellY = (int) (cell >> 32) & 0xffff;
        int cellW = unpackWidth(cell);
        int cellH;
        // % binds tighter than >>. Height 40 with font height 12 gives 40 % 12 = 4, so half is 2.
        int half = (cellH = (int) cell & 0xffff) % getFontHeight(1) >> 1;
        int fittedH;
        if (fitToText && (fittedH = measureFit(cellW, cellH, Effect.getOpenText(), padding, padding)) < cellH) {
            half = cellH - fittedH >> 1;
        }
        int px = cellX;
        int py = cellY + half;
        int pw = cellW;
        int ph = cellH;
        int changed;
        // px, pw and ph always equal the stored values, so only the vertical shift can differ.
        // changed is set exactly when half is nonzero.
        if ((changed = px == cellX && cellY == py && cellW == pw && cellH == ph ? 0 : 1) != 0) {
            // The shifted bounds are only borrowed for this draw and restored below, so the offset
            // never builds up across frames.
            helpBox.bounds = packFourShorts(px, py, pw, ph);
        }
        helpBox.draw(screenGraphics);
        if (changed != 0) {
            helpBox.bounds = packFourShorts(cellX, cellY, cellW, cellH);
        }
        if (Effect.hasTextBelow()) {
            pushPackedPanel(downArrowRect, 0, 0);
            if (helpBox.getState() != 2) {
                // Four black copies offset by one pixel, then a white copy inset by one, give the
                // triangle a one-pixel dark outline. State 2 skips the decoration.
                drawArrowHead(screenGraphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawArrowHead(screenGraphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawArrowHead(screenGraphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawArrowHead(screenGraphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawArrowHead(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            popDrawState();
        }
        if (Effect.hasTextAbove()) {
            pushPackedPanel(upArrowRect, 0, 0);
            if (helpBox.getState() != 2) {
                drawArrowHead(screenGraphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawArrowHead(screenGraphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawArrowHead(screenGraphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawArrowHead(screenGraphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawArrowHead(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            popDrawState();
        }
        return true;
    }

    private static String buildTitle() {
        // Any count of 1 or less, including negatives, is offset from string 101.
        if (helpTopic <= 1) {
            return getString(101 + helpTopic);
        }
        return getString(104);
    }

    private static void saveSlotValue() {
        savedSlotValue = getSlotValue();
        int screenMode;
        if ((screenMode = currentScreenId) == 38 || screenMode == 39) {
            // Only modes 38 and 39 update soundOption, to 1 when any of the three flags is set.
            soundOption = (!channelEnabled[1] && !channelEnabled[2] && !channelEnabled[0] ? 0 : 1) != 0 ? 1 : 0;
        }
    }

    private static void stepSlotValue() {
        int limit = getSlotLimit();
        lastChoice = getSlotValue();
        // Adding limit keeps the sum non-negative for a step down to -limit. Limit 5, value 0 and
        // step -1 give 4. limit must be nonzero.
        setSlotValue((limit + getSlotValue() + pendingSlotStep) % limit);
        // The pending step is used up by one turn.
        pendingSlotStep = 0;
    }

    private static void showDialog(int row, int col, String label1, String label2, boolean wide) {
        showDialogText(col, 0, label1, label2, getSlotValue(), wide);
    }

    private static void showDialogText(int row, int col, String label1, String label2, int value, boolean wide) {
        if (label1 != null) {
            showLabel(col, row - 1, label1);
        }
        if (label2 != null) {
            showLabel(col, row - 2, label2);
        }
        // Matched by the popDrawState at the end, so every return path must reach it.
        pushTranslate(Layout.labelRowX, Layout.labelRowY - row * Layout.labelRowHeight, Layout.labelRowWidth, Layout.labelRowHeight);
        int value2 = value;
        int value3 = value;
        String text;
        switch (currentScreenId) {
            case 2:
                text = getLevelLabel(value3);
                break;
            case 5:
                text = getLevelLabel(value3);
                break;
            case 10:
                text = getString(value3 + 22);
                break;
            case 17: {
                int v1 = value3;
                int v2 = value3;
                text = buildMessage(131, formatNumber(value3 + 1), null, null, null, null);
                break;
            }
            case 24:
                text = getString(value3 + 22);
                break;
            case 38:
                text = getString(value3 + 22);
                break;
            case 39:
                text = getString(value3 + 22);
                break;
            case 59: {
                int v1 = value3;
                String[] names = new String[languageCount];
                for (int k = 0; k < languageCount; k++) {
                    names[k] = getLanguageName(k);
                }
                // value must be below languageCount.
                text = names[v1];
                break;
            }
            default:
                // Any other mode indexes listCommands by value.
                text = getLabel(listCommands[value3]);
                break;
        }
        String text2 = text;
        String text3 = text;
        int fontH = getFontHeight(1);
        int textW = measureText(1, text3);
        int tx = screenWidth / 2 - textW / 2;
        int halfH = fontH >> 1;
        int ty = screenHeight / 2 - 3;
        Graphics screen = AppTHQswcw.screenGraphics;
        int black = 0;
        Graphics graphics = screen;
        screen.setColor(black);
        fillRectPositive(AppTHQswcw.screenGraphics, tx - 7, ty, textW + 14, fontH);
        drawStringAt(1, text3, tx, screenHeight / 2, 6);
        // Both triangles are halfH wide and sit 2 * halfH from the text on each side, mirrored by
        // modes 2 and 8.
        drawArrowHead(AppTHQswcw.screenGraphics, tx + textW + (halfH << 1), ty, halfH, halfH, 16767288, 2);
        drawArrowHead(AppTHQswcw.screenGraphics, tx - halfH * 3, ty, halfH, halfH, 16767288, 8);
        popDrawState();
    }

    private static void showLabel(int labelOffsetX, int lineIndex, String text) {
        pushPackedPanel(Layout.labelRowRect, labelOffsetX, -lineIndex * Layout.labelRowHeight);
        int textW = measureText(1, text);
        drawStringAt(1, text, screenWidth / 2 - textW / 2, screenHeight / 2, 6);
        popDrawState();
    }

    private static int decodeIndex(int index) {
        int idx = decodeIndexA(index);
        return findIndexInRanges(idx, missionGroupCount, missionsPerGroup, false);
    }

    private static int decodeIndexA(int index) {
        return findIndexInRanges(index, missionCount, levelsPerMission, false);
    }

    private static boolean isBoundary(int index) {
        // The last index always counts. Any other index counts only when the next index decodes to
        // exactly one higher.
        if (index != levelCount - 1 && decodeIndexA(index) != decodeIndexA(index + 1) - 1) {
            return false;
        }
        return true;
    }

    private static String getLevelLabel(int index) {
        // Indexes 1 and below, including negatives, are offset from string 96; all others share
        // string 100.
        if (index <= 1) {
            return getString(index + 96);
        }
        return getString(100);
    }

    private static int drawScene(boolean first, boolean withStars, boolean slideIn) {
        int off = -Layout.fullWidth;
        // With slideIn set, the scene slides in from one screen width to the left over 32
        // animTicks.
        int shift = slideIn ? easeInOut(off, 0, animTicks, 32) : off;
        fillScreen(0);
        int h = Layout.fullHeight;
        int band = Layout.fullHeight / 3;
        fillGradient(AppTHQswcw.screenGraphics, 0, h - band + 2, Layout.fullWidth, band, 0, 2368321);
        if (withStars) {
            // Fixed seed keeps the star field identical from frame to frame.
            Stopwatch.random.setSeed(600L);
            // The star field is regenerated from the fixed seed every frame, so the number and
            // order of randomBelow calls in this loop must not change, or every star moves.
            int n = 120;
            while (--n >= 0) {
                int starDepth = randomBelow(100);
                // Adding Layout.fullWidth keeps the sum non-negative before %, because the shift term
                // is never below -Layout.fullWidth. Smaller starDepth moves a star further, giving depth.
                int sx = (Layout.fullWidth + randomBelow(Layout.fullWidth) + shift * (100 - starDepth) / 100) % Layout.fullWidth;
                int sy = randomBelow(h);
                Graphics screen;
                int color;
                if (starDepth < 50 && n % 7 == 0) {
                    Graphics s1 = AppTHQswcw.screenGraphics;
                    int sparkColor = 3819971;
                    Graphics graphics = s1;
                    s1.setColor(sparkColor);
                    fillRectPositive(AppTHQswcw.screenGraphics, sx - 1, sy, 3, 1);
                    fillRectPositive(AppTHQswcw.screenGraphics, sx, sy - 1, 1, 3);
                    // Odd-numbered sparkles show only the cross. Even ones also get the centre dot
                    // below.
                    if ((n & 1) != 0) {
                        continue;
                    }
                    screen = AppTHQswcw.screenGraphics;
                    color = 11184810;
                } else {
                    screen = AppTHQswcw.screenGraphics;
                    color = starDepth < 50 ? 3819971 : starDepth < 70 ? 1974605 : 789793;
                }
                int colorCopy = color;
                Graphics graphics = screen;
                screen.setColor(colorCopy);
                fillRectPositive(AppTHQswcw.screenGraphics, sx, sy, 1, 1);
            }
        }
        // Redraws keep being requested until the slide reaches 0.
        if (shift != 0) {
            requestRedraw(true);
        }
        return shift;
    }

    private static void drawCommandLabels() {
        int leftCommand;
        // -128 marks an unassigned key, so slots 5 and 3 stand in for slots 0 and 1. A null label
        // is passed when both are unassigned.
        if ((leftCommand = keyMap[0]) == -128) {
            leftCommand = keyMap[5];
        }
        String leftKeyLabel = leftCommand == -128 ? null : getLabel(leftCommand);
        int rightCommand;
        if ((rightCommand = keyMap[1]) == -128) {
            rightCommand = keyMap[3];
        }
        String rightKeyLabel = rightCommand == -128 ? null : getLabel(rightCommand);
        pushPackedPanel(Layout.layoutRect08, 0, 0);
        drawAlignedString(1, leftKeyLabel, 6);
        drawAlignedString(1, rightKeyLabel, 10);
        popDrawState();
    }

    private static void drawSpinnerRing(boolean fancy) {
        Graphics screen = AppTHQswcw.screenGraphics;
        int ringRadius = 26;
        int big;
        // Screens up to 80 px tall get the small ring of 7 tiles with radius 17.
        if ((big = 26 < screenHeight / 3 ? 1 : 0) == 0) {
            ringRadius = 17;
        }
        int cx = screenWidth >> 1;
        int cy = screenHeight >> 1;
        int count = big != 0 ? 8 : 7;
        // A full circle is 512 angle units. The ring turns one tile slot every 2 animTicks.
        int start = (animTicks / 2 % count << 9) / count;
        // Drawn from the last tile down, so tile 0 ends up on top.
        for (int k = count - 1; k >= 0; k--) {
            int tx = cx + cosLookup(start + (k << 9) / count, ringRadius) - 3;
            int ty = cy + sinLookup(start + (k << 9) / count, ringRadius) - 3;
            int hue = scaleColor(fancy ? 13555199 : 7833056, k * 255 / count);
            int tile = hue;
            Graphics graphics = screen;
            screen.setColor(tile);
            // Two crossed bars make a 6 by 6 square with its corners cut off. The eight pixels
            // beside those corners get the darker edge colour.
            fillRectPositive(screen, tx + 1, ty, 4, 6);
            fillRectPositive(screen, tx, ty + 1, 6, 4);
            int right = tx + 6 - 1;
            int bottom = ty + 6 - 1;
            int edge = scaleColor(hue, 127);
            Graphics graphics1 = screen;
            screen.setColor(edge);
            fillRectPositive(screen, tx + 1, ty, 1, 1);
            fillRectPositive(screen, tx, ty + 1, 1, 1);
            fillRectPositive(screen, right - 1, ty, 1, 1);
            fillRectPositive(screen, right, ty + 1, 1, 1);
            fillRectPositive(screen, tx, bottom - 1, 1, 1);
            fillRectPositive(screen, tx + 1, bottom, 1, 1);
            fillRectPositive(screen, right, bottom - 1, 1, 1);
            fillRectPositive(screen, right - 1, bottom, 1, 1);
        }
        if (big != 0 && getImage(1, 0) != null) {
            drawFrameAt(screen, 1, cx, cy, 0);
        }
    }

    private static void drawBar(int value, int max, boolean vertical) {
        drawBarAnim(value, max, vertical, 0, Layout.mapAreaY, Layout.fullHeight, Layout.mapAreaY + Layout.mapAreaHeight);
    }

    private static void drawBarFull(int value, int max, boolean vertical) {
        drawBarAnim(value, max, true, 0, Layout.mapAreaY, Layout.fullHeight, Layout.mapAreaY + Layout.mapAreaHeight - 45);
    }

    private static void drawBarAnim(int value, int max, boolean vertical, int offset, int from, int to, int span) {
        int len;
        // The bars cover len / max of the span. Full length makes the top bar from pixels tall,
        // and max must be nonzero.
        if ((len = vertical ? clamp(value, 0, max) : max - clamp(value, 0, max)) > 0) {
            requestRedraw(true);
            int w = len * from / max;
            int h = len * (to - span) / max;
            Graphics screen = AppTHQswcw.screenGraphics;
            int black = 0;
            Graphics graphics = screen;
            screen.setColor(black);
            fillRectPositive(AppTHQswcw.screenGraphics, 0, 0, Layout.fullWidth, w);
            fillRectPositive(AppTHQswcw.screenGraphics, 0, to - h, Layout.fullWidth, h);
            return;
        }
    }

    private static void drawMenuOptions() {
        drawHelpBox(Layout.mainTextRect, Layout.mainDownArrowRect, Layout.mainUpArrowRect, 0, 0, false, false, -1);
    }

    private static int drawCenteredLabel(int row, int col, String text, int pad) {
        int zero = 0;
        pushPackedPanel(Layout.labelRowRect, 0, -row * Layout.labelRowHeight - 0 * getFontHeight(1));
        int textW = drawAlignedString(1, text, 3);
        popDrawState();
        return textW;
    }

    private static void showTitle() {
        drawBackground();
        showMessage(null, false, false);
        drawSpinnerRing(false);
        requestRedraw(true);
    }

    private static void showGameOver() {
        drawBackground();
        fillScreen(0);
        drawSpinnerRing(false);
        requestRedraw(true);
    }

    private static void showPrompt(int row, String label1, String label2, boolean wide) {
        drawTitleBackground(true, true);
        showDialog(0, row, label1, label2, false);
    }

    private static void showScreen(String message, boolean flag) {
        showMessage(message, getScreenTextBox() != null, false);
        drawHelpBox(Layout.mainTextRect, Layout.mainDownArrowRect, Layout.mainUpArrowRect, 0, 0, false, false, -1);
    }

    private static void showDialogPair(String label1, String label2) {
        showMessage(label1, true, false);
        if (label2 != null) {
            drawTitleText(label2);
        }
    }

    private static void showAlert(String label1, String label2) {
        showTextBox(label1, label2 != null);
        if (label2 != null) {
            drawTitleText(label2);
        }
        drawCommandLabels();
    }

    private static void drawTitleText(String text) {
        pushPackedPanel(Layout.mainTextRect, 0, 0);
        drawTextInBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 20);
        popDrawState();
    }

    private static void showTextBox(String text, boolean compactBox) {
        drawScene(true, true, false);
        if (text != null) {
            drawTextBlock(text, compactBox);
        }
        drawCommandLabels();
    }

    private static void showMessage(String text, boolean compactBox, boolean flag2) {
        if (needsFullRedraw() && flag2) {
            drawScene(true, true, true);
        } else if (needsFullRedraw()) {
            drawScene(true, true, true);
        }
        if (demoMode) {
            getFontHeight(1);
        }
        if (needsFullRedraw() && text != null) {
            drawTextBlock(text, compactBox);
        }
        if (needsFullRedraw()) {
            drawCommandLabels();
        }
    }

    private static void showTextAndMenu(String text, boolean compactBox) {
        if (needsFullRedraw()) {
            drawScene(true, true, true);
        }
        drawTextBlock(text, compactBox);
        if (needsFullRedraw()) {
            drawCommandLabels();
        }
    }

    private static void drawTextBlock(String text, boolean compactBox) {
        if (text != null) {
            int textBoxHeight = compactBox ? Layout.layoutSlot150 : Layout.layoutSlot57;
            String body = text;
            int textBoxWidth = Layout.fullWidth * 7 / 8;
            // The box is 7/8 of the width and centred. A width of 176 gives 154 wide, starting at
            // 11.
            int left = (Layout.fullWidth - textBoxWidth) / 2;
            drawTextInBox(screenGraphics, left, 0, textBoxWidth, textBoxHeight, body, 1, 1, 3);
        }
    }

    /**
     * This marks the header, body and footer for redraw together.
     */
    private static void invalidateAll() {
        scorePanelDirty = true;
        grenadePanelDirty = true;
        itemsPanelDirty = true;
    }

    private static void refreshPanel(int mode, int value, int limit) {
        drawPanel(value, limit);
        // The frame is drawn only when value exceeds limit.
        if (value > limit) {
            drawHelpBox(Layout.lowerTextRect, Layout.lowerDownArrowRect, Layout.lowerUpArrowRect, 0, 0, true, true, 1);
        }
        requestRedraw(true);
    }

    private static void drawPanel(int value, int limit) {
        renderGame();
        drawBar(value, limit, true);
        drawCommandLabels();
    }

    private static void drawTitleBackground(boolean animate, boolean redrawAll) {
        if (needsFullRedraw()) {
            drawScene(true, animate, false);
            boolean scrolling = currentScreenId == 1;
            int target = scrolling ? currentScrollTarget() : titleScrollStart;
            int offset = 0 * (scrolling ? titleScrollEnd : titleScrollStart);
            // While the scroll target is still moving, a repaint is requested every frame until it
            // settles.
            if (scrolling && titleScrollEnd != target) {
                offset = easeOut(offset, target * 0, clock.getElapsed() - savedSlotValue, scrollDuration);
                requestRedraw(true);
            }
            int starShift = cameraDistance;
            int nearOffset = offset << 2;
            int nearShift = starShift * 0 << 2;
            int frame = animTicks;
            // bandHeight is half of the free height between the title and the footer. The stars
            // bob inside the lower half of that space.
            int bandHeight = Layout.fullHeight - Layout.labelRowHeight - Layout.titleY - Layout.titleHeight >> 1;
            int bandTop = Layout.titleY + Layout.titleHeight + bandHeight;
            // two star layers drifting at different speeds
            drawFlagOnce(3, 3, 63, nearOffset + frame / 2 % (nearShift + Layout.fullWidth + 63) - 31 - nearShift,
                    bandTop + pingPong(tickCounter / 5 + 123123, bandHeight - 63));
            int farOffset = nearOffset << 1;
            int farShift = nearShift << 1;
            drawFlagOnce(5, 4, 95, farOffset + ((frame << 1) + 3123) % (farShift + Layout.fullWidth + 190) - 95 - farShift,
                    bandTop + pingPong(tickCounter / 30 + 666, bandHeight - 25));
            requestRedraw(true);
            drawFrame(screenGraphics, 2, screenWidth - 56 - 14, 49);
            if (trackMode) {
                pushPackedPanel(Layout.layoutRect18, 0, 0);
                drawAlignedString(1, getString(124), 3);
                popDrawState();
            }
        }
        if (trackMode) {
            getFontHeight(1);
        }
        // drawCommandLabels is paired with the same needsFullRedraw check as the drawing above it.
        if (needsFullRedraw()) {
            drawCommandLabels();
        }
    }

    private static void advanceFrame() {
        if (!isPaused()) {
            // animTicks stops while paused, and so do the node pulse and the star drift driven
            // by it.
            animTicks++;
        }
    }

    private static void drawLevelMap(boolean full) {
        int selected = selectedMission;
        int mapBottom = Layout.mapAreaY + Layout.mapAreaHeight;
        int centerX = screenWidth / 2;
        int centerY = mapBottom * 5 / 12;
        int mapAreaWidth = Layout.mapAreaWidth;
        int areaHeight = Layout.mapAreaHeight;
        screenGraphics.setColor(2236463);
        fillRectPositive(screenGraphics, 0, 0, Layout.fullWidth, mapBottom + 1);
        // fixed seed so the star field looks the same every frame
        Stopwatch.random.setSeed(100L);
        int star = 120;
        while (--star >= 0) {
            int brightness = randomBelow(100);
            // (100 - brightness) / 100 is 1 only when brightness is 0. Adding mapWidth before the
            // modulo keeps starX in 0..mapWidth-1.
            int starX = (Layout.mapAreaWidth + randomBelow(Layout.mapAreaWidth) + (100 - brightness) / 100) % Layout.mapAreaWidth;
            int starY = randomBelow(mapBottom);
            int color;
            // Some dim stars get a plus shape. Odd-numbered ones stop there, and even ones also
            // get a pale centre pixel.
            if (brightness < 50 && star % 7 == 0) {
                screenGraphics.setColor(3819971);
                fillRectPositive(screenGraphics, starX - 1, starY, 3, 1);
                fillRectPositive(screenGraphics, starX, starY - 1, 1, 3);
                if ((star & 1) != 0) {
                    continue;
                }
                color = 11184810;
            } else {
                color = brightness < 50 ? 3819971 : brightness < 70 ? 1974605 : 789793;
            }
            screenGraphics.setColor(color);
            fillRectPositive(screenGraphics, starX, starY, 1, 1);
        }
        drawGroupNodes(0, centerX, centerY, mapAreaWidth, areaHeight, selected);
        drawGroupNodes(1, centerX, centerY, mapAreaWidth, areaHeight, selected);
        drawGroupNodes(2, centerX, centerY, mapAreaWidth, areaHeight, selected);
        // The selected node is drawn last so it sits on top of the others. This call also sets
        // markerX and markerY, which the connector and brackets below read, so it must stay after
        // the three group calls.
        drawLevelNode(selected, 9, mapAreaWidth, areaHeight, levelNodeColor(selected));
        int textY = mapBottom;
        int level = selected;
        int nodeX = bonus2;
        int nodeY = multiplier;
        // The highlight cycles with tick % 4, so it repeats every four ticks.
        int highlight = blendColor(16768307, 16777130, pingPong(256 * (tickCounter % 4) / 3, 255));
        int shadow = 2236962;
        int labelWidth = measureText(1, getString(level + 132));
        int lineY = textY - getFontHeight(1) * 3 / 4 + 1;
        // the connector runs from the selected node to the side of the level name
        if (nodeX < screenWidth / 2 - 1) {
            int lineEnd = screenWidth / 2 - labelWidth / 2 - 6;
            // Shadow passes offset by one pixel in each direction, with the highlight drawn over
            // them, give the line a one-pixel dark outline.
            int bendX = lineEnd - (screenWidth - labelWidth) / 6;
            screenGraphics.setColor(shadow);
            drawLeftConnector(nodeX - 1, nodeY, lineEnd, bendX - 1, lineY);
            drawLeftConnector(nodeX + 1, nodeY, lineEnd, bendX + 1, lineY);
            drawLeftConnector(nodeX, nodeY - 1, lineEnd, bendX, lineY - 1);
            drawLeftConnector(nodeX, nodeY + 1, lineEnd, bendX, lineY + 1);
            screenGraphics.setColor(highlight);
            drawLeftConnector(nodeX, nodeY, lineEnd, bendX, lineY);
        } else {
            int lineEnd = screenWidth / 2 + labelWidth / 2 + 6;
            int bendX = lineEnd + (screenWidth - labelWidth) / 6;
            screenGraphics.setColor(shadow);
            drawRightConnector(nodeX - 1, nodeY, lineEnd, bendX - 1, lineY);
            drawRightConnector(nodeX + 1, nodeY, lineEnd, bendX + 1, lineY);
            drawRightConnector(nodeX, nodeY - 1, lineEnd, bendX, lineY - 1);
            drawRightConnector(nodeX, nodeY + 1, lineEnd, bendX, lineY + 1);
            screenGraphics.setColor(highlight);
            drawRightConnector(nodeX, nodeY, lineEnd, bendX, lineY);
        }
        drawSelectionBrackets(nodeX - 1, nodeY, shadow);
        drawSelectionBrackets(nodeX + 1, nodeY, shadow);
        drawSelectionBrackets(nodeX, nodeY - 1, shadow);
        drawSelectionBrackets(nodeX, nodeY + 1, shadow);
        drawSelectionBrackets(nodeX, nodeY, highlight);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the name is centred and sits just
        // above the map bottom.
        drawStringAt(1, getString(level + 132), Layout.mapAreaWidth / 2, textY - 8, 33);
    }

    private static void drawGroupNodes(int group, int centerX, int centerY, int width, int height, int selected) {
        if (mapNodeCells == null) {
            // The order table is built on first use and kept for later frames.
            mapNodeCells = new byte[15];
            mapNodeCells[0] = 4;
            mapNodeCells[1] = 8;
            mapNodeCells[2] = 5;
            mapNodeCells[3] = 1;
            mapNodeCells[4] = 6;
            mapNodeCells[5] = 14;
            mapNodeCells[6] = 11;
            mapNodeCells[7] = 7;
            mapNodeCells[8] = 9;
            mapNodeCells[9] = 12;
            mapNodeCells[10] = 0;
            mapNodeCells[11] = 13;
            mapNodeCells[12] = 3;
            mapNodeCells[13] = 10;
            mapNodeCells[14] = 2;
        }
        int count = missionsPerGroup[group];
        while (--count >= 0) {
            // global level index: position in group plus sizes of the groups before it
            int level = count;
            for (int previous = group - 1; previous >= 0; previous--) {
                level += missionsPerGroup[previous];
            }
            if (level != selected) {
                drawLevelNode(level, 9, width, height, levelNodeColor(level));
            }
        }
    }

    private static void drawRightConnector(int nodeX, int nodeY, int lineEnd, int bendX, int lineY) {
        drawLineSegment(screenGraphics, lineEnd, lineY, bendX, lineY);
        drawLineSegment(screenGraphics, bendX, lineY, nodeX + 7 + 1, nodeY + 7 + 1);
    }

    private static void drawLeftConnector(int nodeX, int nodeY, int lineEnd, int bendX, int lineY) {
        drawLineSegment(screenGraphics, bendX, lineY, lineEnd, lineY);
        drawLineSegment(screenGraphics, bendX, lineY, nodeX - 7, nodeY + 7 + 1);
    }

    private static void drawSelectionBrackets(int x, int y, int color) {
        screenGraphics.setColor(color);
        // These draw four L-shaped corners spanning x-7..x+8 and y-7..y+8, with the middle of each
        // side left open. They enclose the 11x11 node block drawn at x-5..x+5.
        drawVLine(screenGraphics, x - 7, y - 7, y - 2);
        drawHLine(screenGraphics, x - 7, y - 7, x - 2);
        drawVLine(screenGraphics, x + 7 + 1, y - 7, y - 2);
        drawHLine(screenGraphics, x + 3, y - 7, x + 7 + 1);
        drawVLine(screenGraphics, x - 7, y + 2, y + 7 + 1);
        drawHLine(screenGraphics, x - 7, y + 7 + 1, x - 2);
        drawVLine(screenGraphics, x + 7 + 1, y + 2, y + 7 + 1);
        drawHLine(screenGraphics, x + 3, y + 7 + 1, x + 7 + 1);
    }

    private static int levelNodeColor(int level) {
        boolean locked = isItemHidden(level);
        boolean completed = isBitSet(level);
        int color = locked ? 11184810 : completed ? 3364351 : 3407667;
        if (!locked && !completed) {
            // The brightness steps through 170, 198, 226 and 255 as (level + animTicks) % 4
            // goes from 0 to 3. Adding the level puts neighbouring nodes out of step.
            return blendColor(0, color, 170 + 85 * ((level + animTicks) % 4) / 3);
        }
        return color;
    }

    private static final void drawLevelNode(int level, int size, int width, int height, int color) {
        // seeded per level so each node keeps its jittered position
        Stopwatch.random.setSeed((level << 3) + 33388);
        // nodeOrder maps a level to a cell of a 4x4 grid; only 15 cells are listed, so only levels
        // 0..14 can be drawn. Cell 14 (row 3, column 2) is moved to column 3, so level 5 shows in
        // the corner cell; cell 15 is never listed, so nothing collides there.
        int row = mapNodeCells[level] / 4;
        int column = mapNodeCells[level] % 4;
        if (row == 3 && column == 2) {
            column++;
        }
        int x = 11 + column * (width - 4) / 4 + randomBelow((width - 15) / 4 - 18);
        int y = 11 + row * (height - 48) / 4 + randomBelow((height - 5) / 4 - 18);
        screenGraphics.setColor(0);
        fillRectPositive(screenGraphics, x - 5, y - 5, 11, 11);
        screenGraphics.setColor(color);
        fillRectPositive(screenGraphics, x - 4, y - 4, 9, 9);
        bonus2 = x;
        multiplier = y;
    }

    // Runs the lowest pending load step; returns true once no steps remain.
    private boolean processLoadStep() {
        int bit = 0;
        while (bit < 32) {
            int step = 1 << bit;
            boolean pending = (pendingLoadSteps & step) != 0;
            if (pending) {
                pendingLoadSteps &= ~step;
                loadProgress[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            switch (step) {
                case 1:
                    // levelsLoaded makes this a one-time read, so levelResults is only zeroed on
                    // the first load and keeps its results across later level starts.
                    if (!levelsLoaded) {
                        levelsLoaded = true;
                        readResourceEntry("/levels", 0, false);
                        int offset = 0;
                        // The header is three signed bytes: group count, level count and section
                        // count. Each must be 0..127 for the arrays below to be sized from it.
                        // After the header come the section bytes, the group sizes, the level
                        // types and the level flags. Last come the level values at 4 bytes each.
                        // For example, 3 groups and 15 levels take 3 + sections + 3 + 15 + 15 + 60
                        // bytes.
                        missionGroupCount = ioBuffer[offset++];
                        missionCount = ioBuffer[offset++];
                        levelCount = ioBuffer[offset++];
                        levelPhases = new byte[levelCount];
                        for (int index = 0; index < levelCount; index++) {
                            levelPhases[index] = ioBuffer[offset++];
                        }
                        missionsPerGroup = new byte[missionGroupCount];
                        for (int index = 0; index < missionGroupCount; index++) {
                            missionsPerGroup[index] = ioBuffer[offset++];
                        }
                        levelsPerMission = new byte[missionCount];
                        for (int index = 0; index < missionCount; index++) {
                            levelsPerMission[index] = ioBuffer[offset++];
                        }
                        missionFirstLevels = new byte[missionCount];
                        for (int index = 0; index < missionCount; index++) {
                            missionFirstLevels[index] = ioBuffer[offset++];
                        }
                        missionUnlockMasks = new int[missionCount];
                        for (int index = 0; index < missionCount; index++) {
                            missionUnlockMasks[index] = readInt4(ioBuffer, offset);
                            offset += 4;
                        }
                        missionBestScores = new int[missionCount];
                    }
                    break;
                case 2:
                    saveRecord("gd");
                    break;
                case 4:
                    loadRecord("gd");
                    break;
                case 8:
                    saveRecord("swcwgf");
                    break;
                case 16:
                    releaseCache();
                    break;
                case 32:
                    loadRecord("swcwgf");
                    break;
                case 64:
                    {
                        tick = 0;
                        loopStart = 0;
                        lastCommand = -1;
                        cancelled = false;
                        clearAllState();
                        // The map must be loaded before either scan, since both scans read
                        // mapCells, mapWidth and mapHeight. The first scan places the player and
                        // counts pickups. The second scan places enemies and pickups.
                        loadLevel(currentLevel);
                        markDirty(true);
                        updateLayout();
                        resetAnim();
                        levelScore = -1;
                        setGrenadeCount(0);
                        lastDisplayed = -1;
                        itemsToCollect = 0;
                        int cell = mapWidth * mapHeight;
                        while (--cell >= 0) {
                            byte tile;
                            if ((tile = logicTileMap[cell]) == 42) {
                                itemsToCollect++;
                            }
                            int row = cell / mapWidth;
                            int column = cell % mapWidth;
                            int worldX = tileCenter(column);
                            int worldY = tileCenter(row);
                            if (tile == 1) {
                                // face the player towards a neighbouring tile 44, else the map centre
                                int targetX = Integer.MIN_VALUE;
                                int targetY = Integer.MIN_VALUE;
                                // The search covers the 3x3 block around the player tile,
                                // including the tile itself, with columns as the outer loop. The
                                // first tile 44 found stops both loops.
                                for (int nearX = column - 1; nearX <= column + 1 && targetX == Integer.MIN_VALUE; nearX++) {
                                    for (int nearY = row - 1; nearY <= row + 1 && targetX == Integer.MIN_VALUE; nearY++) {
                                        if (tileAt(nearX, nearY) == 44) {
                                            targetX = tileCenter(nearX);
                                            targetY = tileCenter(nearY);
                                        }
                                    }
                                }
                                if (targetX == Integer.MIN_VALUE) {
                                    // A tile is 49152 world units, so the centre of a 10 by 8 map
                                    // is (245760, 196608).
                                    targetX = mapWidth * 49152 / 2;
                                    targetY = mapHeight * 49152 / 2;
                                }
                                int angle = angleOf(targetX - worldX, targetY - worldY);
                                int spawnY = row * 49152;
                                int spawnX = column * 49152;
                                byte variant = decayValue((byte) 0, (byte) 3);
                                byte spawned;
                                byte unit;
                                if ((spawned = (byte) allocateSlot((byte) 0, (byte) -3, (byte) -2, spawnX, spawnY, (byte) 0, angle)) != -1) {
                                    // If placement fails, the spawned unit is removed and freed
                                    // again. playerUnit and playerSlot are then left at their
                                    // earlier values, and so are the health and camera position
                                    // read from playerSlot below.
                                    if (!spawnGroupUnits((byte) 0, variant, spawnX, spawnY, spawned)) {
                                        decrementEnemyGroups(spawned);
                                        clearSlotEntry(spawned);
                                        unit = -1;
                                    } else {
                                        groupState[spawned] = 0;
                                        unit = spawned;
                                    }
                                } else {
                                    unit = spawned;
                                }
                                if (unit != -1) {
                                    byte slot = groupLeader[unit];
                                    playerGroup = unit;
                                    playerUnit = slot;
                                    playerFacingX = unitStepX[slot];
                                    playerFacingY = unitStepY[slot];
                                }
                            }
                        }
                        enemyGroupCount = 0;
                        int remaining = mapWidth * mapHeight;
                        while (--remaining >= 0) {
                            int row = remaining / mapWidth;
                            int column = remaining % mapWidth;
                            int worldX = tileCenter(column);
                            int worldY = tileCenter(row);
                            byte tile;
                            if ((tile = logicTileMap[remaining]) >= 31 && tile <= 34 || tile == 43) {
                                // Tile 43 spawns like kind 31 but also gets unit flag 128. Kinds
                                // 31..34 map to factions 1..4, and only kind 31 uses variant seed
                                // 6.
                                byte kind = tile == 43 ? (byte) 31 : tile;
                                if (spawnEnemies) {
                                    int variantSeed = kind == 31 ? 6 : 1;
                                    byte faction = (byte) (kind - 31 + 1);
                                    byte spawned;
                                    if ((spawned = (byte) allocateSlot(faction, (byte) 1, (byte) -2, column * 49152, row * 49152,
                                            decayValue(faction, (byte) variantSeed), 0)) != -1) {
                                        if (tile == 43) {
                                            setFlagBit(spawned, 128, true, false);
                                        }
                                        int path;
                                        if ((path = findBestMove(1, false, false, groupStartX[spawned], groupStartY[spawned])) != -1) {
                                            groupHeading[spawned] = path;
                                            setFlagBit(spawned, 4, true, false);
                                        }
                                    }
                                }
                                continue;
                            }
                            if (tile == 42) {
                                removeObjectAt(worldX, worldY, (byte) 3);
                                // look for a free pickup slot, -128 marks an empty one
                                int slot = 7;
                                int freeSlot;
                                while (true) {
                                    if (slot < 0) {
                                        freeSlot = -1;
                                        break;
                                    }
                                    if (objectKinds[slot] == -128) {
                                        freeSlot = slot;
                                        break;
                                    }
                                    slot--;
                                }
                                if (freeSlot != -1) {
                                    // Pickup positions share objectX and objectY with the units
                                    // and start at index 16.
                                    posX[freeSlot + 16] = worldX;
                                    posY[freeSlot + 16] = worldY;
                                    objectKinds[freeSlot] = 3;
                                    objectSprites[freeSlot] = -1;
                                }
                            }
                        }
                        threatLevel = 0;
                        spottedTick = lastTurnTick[playerUnit];
                        pathBlocked = false;
                        levelOver = false;
                        fontSize = -1;
                        syncMenuCommand();
                        throwTick = -1;
                        setGrenadeCount(0);
                        setGrenadeCount(3);
                        lfoPhase = -1;
                        confirmed = false;
                        lastAnimTick = -1;
                        animDelay = 0;
                        for (int slot = 0; slot < 16; slot++) {
                            effectKinds[slot] = -1;
                        }
                        // Phases 1 and 2 both start the level in phase 0; any other value from
                        // levelPhaseOf is kept.
                        if ((levelPhase = levelPhaseOf(currentLevel)) == 2) {
                            levelPhase = 0;
                        } else if (levelPhase == 1) {
                            levelPhase = 0;
                        }
                        squadHealthMax = 512;
                        squadHealth = 512;
                        int startX = posX[playerUnit];
                        int startY = posY[playerUnit];
                        centerView(startX + (playerFacingX << 2), startY + (playerFacingY << 2), true);
                        shakeX = 0;
                        shakeY = 0;
                        activeFlag = false;
                        gameCompletedBefore = false;
                        lfoDepth = 0;
                        collectedItems = 0;
                        setScore(0);
                        hoverIndex = -1;
                        if (currentLevel == 0) {
                            pendingMessageId = 108;
                        } else {
                            pendingMessageId = -1;
                        }
                        healthDrainRate = 6;
                        fireIntervals[0] = 8;
                        fireIntervals[1] = 64;
                        fireIntervals[2] = 104;
                        fireIntervals[3] = 32;
                        earnedMedals = 0;
                        if (isBoundary(currentLevel)) {
                            int dataOffset = decodeIndexA(currentLevel);
                            bronzeScoreLimit = 1;
                            // The signed byte plus 128 gives 0..255, and that is scaled by 100. A
                            // stored byte of -28 gives 10000.
                            silverScoreLimit = (readTableCell(8, dataOffset + 0, 0) + 128) * 100;
                            goldScoreLimit = (readTableCell(8, dataOffset + 0, 1) + 128) * 100;
                        }
                        resetHud();
                        comboCount = 0;
                        break;
                    }
                case 128:
                    releaseCache();
                    releaseResources();
                    saveRecord("swcwgf");
                    saveRecord("gd");
                    break;
                case 256:
                    // This is the one step that needs the instance; it runs the screen change
                    // queued in pendingScreen.
                    this.openScreen(splashIndex, false);
                    break;
                default:
                    break;
            }
            break;
        }
        if (pendingLoadSteps == 0) {
            return true;
        }
        return false;
    }

    private static void updateTransition(int state, int target, boolean animate) {
        // Without animation, or while the sounds are already stopped (musicStopped), no one-second
        // wait and no sound stop happen.
        boolean active = animate && !musicStopped;
        if (transitionTimerArmed) {
            if (active) {
                startTimer(1000);
            }
            transitionTimerArmed = false;
        }
        // The first call starts a 1000 ms timer. Until it runs out, each call returns early,
        // before transitionTarget is set.
        if (active && progress() < 1000) {
            return;
        }
        if (transitionStopArmed) {
            if (active) {
                queueDefaultEvent();
                musicStopped = true;
            }
            transitionStopArmed = false;
        }
        requestedLoadSteps = target;
        // When the loader has finished, the flags are re-armed so the next transition waits and
        // stops the sounds again, and the game moves to state 74.
        if (stepLoader(state)) {
            requestedLoadSteps = 0;
            transitionTimerArmed = true;
            transitionStopArmed = true;
            clearKeyBits();
            heldActions = 0L;
            queuedCommand = 74;
        }
    }

    /**
     * Restarts the screen timer that progress() reads, so a caller can wait ms from now. A
     * deadline closer than that is moved out to it, since progress() stops at the deadline.
     */
    private static void startTimer(int ms) {
        sceneStartTime = clock.getElapsed();
        if (sceneEndTime - sceneStartTime < ms) {
            sceneEndTime = sceneStartTime + ms;
        }
    }

    /**
     * The title scroll position. It runs from titleScrollStart to titleScrollEnd over scrollDuration ms from
     * savedSlotValue, and is titleScrollEnd itself once that time has passed or when no duration is set.
     */
    private static int currentScrollTarget() {
        int elapsed = clock.getElapsed() - savedSlotValue;
        if (scrollDuration <= 0 || elapsed >= scrollDuration) {
            return titleScrollEnd;
        }
        return easeOut(titleScrollStart, titleScrollEnd, elapsed, scrollDuration);
    }

    /**
     * Triangle wave: t climbs from 0 to range and falls back to 0, once every 2 * range steps.
     * For example, range 255 gives 85 for t 85 and 254 for t 256. A range of 0 or less gives 0.
     */
    private static int pingPong(int t, int range) {
        if (range <= 0) {
            return 0;
        }
        int phase = abs(t) % (range << 1);
        return phase <= range ? phase : (range << 1) - phase;
    }

    /**
     * The per-stage byte read from /levels entry 0 (load step 1) is the stage's phase. Load step
     * 64 turns phases 1 and 2 into 0 and keeps any other value.
     */
    private static int levelPhaseOf(int level) {
        return levelPhases[level];
    }

    /**
     * Drops the tile cache image. The cache is marked for a full redraw, so renderGame builds and
     * fills a new one the next time it draws the board.
     */
    private static void releaseCache() {
        cacheImage = null;
        backBuffer = null;
        markDirty(true);
    }

    /**
     * The item label starts again from the collected count, and every HUD part is marked for
     * redraw.
     */
    private static void resetHud() {
        setCollectedItems(collectedItems);
        invalidateAll();
    }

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
                currentScreen = new MainCanvas();
                // Each menu text holds five comma-separated variants in a fixed language order;
                // systemTexts must already have at least five slots.
                systemTexts[3] = "继续,Weiter,Seguir,Retour,Riprendi";
                systemTexts[0] = "暂停,Pausiert,En pausa,Pause,In pausa";
                systemTexts[2] = "退出,Been.,Salir,Quit.,Esci";
                systemTexts[1] = "选择,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.";
                systemTexts[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \ufffd possibile usare il gioco in questa modalit\ufffd. Ruota il display per continuare.";
                readResource("/dbmeta");
                // The two table sizes sit at bytes 3 and 4; the entries follow them.
                int offset = 3;
                // Counts are unsigned bytes, so each table holds 0 to 255 entries.
                firstTableCount = ioBuffer[offset++] & 255;
                secondTableCount = ioBuffer[offset++] & 255;
                tableColumnWidths = new byte[firstTableCount + secondTableCount][];
                tableRowCounts = new short[tableColumnWidths.length];

                int index;
                int pos;
                for(index = 0; index < tableColumnWidths.length; ++index) {
                    // Each entry is a length byte, that many data bytes, then a big-endian 16-bit
                    // flag; bytes 02 41 42 01 05 give data {0x41, 0x42} and flag 0x0105.
                    tableColumnWidths[index] = new byte[ioBuffer[offset++] & 255];

                    for(pos = 0; pos < tableColumnWidths[index].length; ++pos) {
                        tableColumnWidths[index][pos] = ioBuffer[offset++];
                    }

                    // Flags above 0x7FFF become negative once stored as short.
                    tableRowCounts[index] = (short)(((ioBuffer[offset++] & 255) << 8 | ioBuffer[offset++] & 255) & '\uffff');
                }

                // Only the first firstTableCount frames are filled below; index stays 0, so entry
                // + index equals entry.
                dbTableData = new byte[tableColumnWidths.length][];
                index = 0;
                boolean dbLoaded = false;
                int tableCount = firstTableCount;
                // Frame records start at offset 4 of the frame data; each is a 2-byte length
                // header followed by its payload.
                pos = 4;
                int entry = 0;

                while(true) {
                    if(entry >= tableCount) {
                        AppTHQswcw.resumeGame(true);
                        splashImages = new Image[3];

                        for(index = 0; index < splashImages.length; ++index) {
                            splashImages[index] = loadImage("/splash" + (index + 1) + ".png");
                        }

                        // Splash images and move targets are set up before the dialog patches and
                        // before the first screen is shown.
                        clearScreenCommands();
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
                        startThread(0, 1);
                        startThread(4, 1);
                        break;
                    }

                    // The frame file is read only if some frame is still missing; until then pos
                    // stays at 4 and the skip loop catches up.
                    if(dbTableData[entry + index] == null) {
                        // The frame data file is read once, then the entries before this one are skipped.
                        if(!dbLoaded) {
                            readResource("/db");
                            dbLoaded = true;

                            for(int skipped = 0; skipped < entry; ++skipped) {
                                // A record with length 10 moves pos forward 12 bytes.
                                pos += readShort2(ioBuffer, pos) + 2;
                            }
                        }

                        int length = readShort2(ioBuffer, pos);
                        byte[] frame = new byte[length];
                        System.arraycopy(ioBuffer, pos + 2, frame, 0, frame.length);
                        dbTableData[entry + index] = frame;
                    }

                    // Advancing pos before the file is read would skip records twice.
                    if(dbLoaded) {
                        pos += readShort2(ioBuffer, pos) + 2;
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

    private static void removeObjectAt(int x, int y, byte kind) {
        // Checks only slots 0 to 7, against the entries at index j + 16. Only the first match from
        // the top is cleared.
        for (int j = 8; --j >= 0; ) {
            if (objectKinds[j] == kind
                    && posX[j + 16] == x
                    && posY[j + 16] == y) {
                clearTileFlags(j);
                break;
            }
        }
    }

    private static void hitRandomMember(int group) {
        // Uses the head, or with more than one unit the unit 1 + randomBelow(memberCount - 1) steps toward
        // the tail.
        int unit = groupLeader[group];
        int memberCount = groupSize[group];
        if (memberCount > 1) {
            for (int j = 1 + randomBelow(memberCount - 1); --j >= 0; ) {
                unit = nextInGroup[unit];
            }
        }
        hitUnit(unit, 0, 0, false);
    }

    private static int addUnitToGroup(byte group, int kind, int x, int y, int startHeading) {
        int slot = -1;
        //find a free index in range
        switch(kind) {
            // Kinds 0 and 5 only take slots 0 to 2, every other kind slots 3 to 15. Both ranges
            // are searched from the top, and -1 is returned when the range is full.
            case 0:
            case 5:
                for(int z = 2; z >= 0; z--)
                    if(unitState[z] == -128) {
                        slot = z;
                        break;
                    }
                break;
            default:
                for(int z = 15; z >= 3; z--)
                    if(unitState[z] == -128) {
                        slot = z;
                        break;
                    }
                break;
        }
        //if found free index in range, 
        //initialize unit as "valid" and given data
        if(slot != -1) {
            posX[slot] = x;
            posY[slot] = y;
            // unitState of -128 marks a free slot and -1 a live one.
            unitState[slot] = -1;
            setUnitHeading(kind, slot, startHeading);
        }
        byte newUnit = (byte)slot;
        //link "unit tracking data" with given queues (group)
        if(newUnit != -1) {
            // A head of -2 marks an empty queue, so the first unit becomes both head and tail.
            if(groupLeader[group] == -2) {
                groupLeader[group] = newUnit;
                groupTail[group] = newUnit;
            }
            unitGroup[newUnit] = group;
            // unitGroupPlace is the unit's place in its queue, equal to the count before adding, so places
            // run 0, 1, 2 in join order.
            unitGroupPlace[newUnit] = groupSize[group];
            groupSize[group]++;
            // prevInGroup points back toward the head and nextInGroup forward toward the tail. The new
            // unit always becomes the tail, with nextInGroup -1.
            if(newUnit != groupLeader[group]) {
                int oldTail = groupTail[group];
                prevInGroup[newUnit] = oldTail;
                if(oldTail != -1)
                    nextInGroup[oldTail] = newUnit;
            }
            nextInGroup[newUnit] = -1;
            groupTail[group] = newUnit;
        }
        return slot;
    }

    private static void removeUnit(int unit) {
        byte group = unitGroup[unit];
        byte groupKind = groupType[group];
        boolean goal = hasFlagBit(group, 65536);
        int prevUnit = prevInGroup[unit];
        int nextUnit = nextInGroup[unit];
        // Neighbours, place and head/tail status are read before the clearing calls, so the
        // unlinking below does not depend on what those calls reset.
        boolean isFirst = groupLeader[group] == unit;
        boolean isLast = groupTail[group] == unit;
        int place = unitGroupPlace[unit];
        if(prevUnit != -1)
            nextInGroup[prevUnit] = nextUnit;
        if(nextUnit != -1)
            prevInGroup[nextUnit] = prevUnit;
        groupSize[group]--;
        clearSlotData(unit);
        resetSlot(unit, false);
        
        if(groupSize[group] == 0) {
            //Queue is now empty
            decrementEnemyGroups(group);
            clearSlotEntry(group);
            // Emptying the controlled queue ends the level through failLevel and skips the
            // alignment and combo updates.
            if(group == playerGroup) {
                playerGroup = -128;
                playerUnit = -128;
                failLevel(1);
                return;
            }
            if(groupKind != 5) {
                // Each emptied queue adds 4 to alignment, capped at 16. Kind 5 queues add nothing.
                if(alignment < 16) {
                    alignment++;
                    alignment++;
                    alignment++;
                    alignment++;
                    if(alignment > 16)
                        alignment = 16;
                }
                if(groupKind == 1 && goal)
                    comboCount++;
            }
        } else {
            //Queue NOT empty
            if(isFirst)
                groupLeader[group] = (byte)nextUnit;
            if(group == playerGroup) {
                int tileX = toTile(0);
                int tileY = toTile(0);
                markDirtyRect(tileX, tileX, tileY, tileY);
            }
            if(isLast)
                groupTail[group] = prevUnit;
            // Every unit behind the removed one moves up a place. Renumbering starts from the
            // removed unit's own place, so unitGroupPlace stays 0 to count-1.
            if(nextUnit != -1) {
                int nextPlace = place;
                for(int member = nextUnit; member != -1; member = nextInGroup[member]) {
                    unitGroupPlace[member] = nextPlace;
                    nextPlace++;
                }

            }
        }
    }

    private static void decrementEnemyGroups(int group) {
        // Kinds 0 and 5 do not count toward enemyGroupCount.
        if(groupType[group] != 0 && groupType[group] != 5)
            enemyGroupCount--;
    }

    private static void completeLevel() {
        levelOver = true;
        queueDefaultEvent();
        musicStopped = true;
        animStep = 0;
        // Scores 25 per unit left in the controlled queue: 3 units give 75.
        addScore(groupSize[playerGroup] * 25);
        queuedCommand = 71;
    }

    private static void failLevel(int i) {
        levelOver = true;
        queueDefaultEvent();
        musicStopped = true;
        animStep = 0;
        endState = 1;
        queuedCommand = 70;
    }

    private static boolean spawnGroupUnits(byte kind, int count, int x, int y, byte group) {
        
        // Only the first unit takes the queue heading groupHeading[group]; the rest start at 384. The result
        // is false only when the first slot cannot be had, and later failed allocations are
        // skipped.
        byte firstUnit = (byte)addUnitToGroup(group, kind, x, y, groupHeading[group]);
        if(firstUnit == -1)
            return false;
        byte unit = -1;
        // Runs count - 1 times, so count units are made in all.
        for(int k = count - 1; --k >= 0; ) {
            unit = (byte)addUnitToGroup(group, kind, x, y, 384);
            if(unit != -1) {
                int unitX;
                int unitY;
                if(kind == 0) { // kind 0 lines up behind the first unit
                    computeFormationPoint(firstUnit, unit, kind == 0, false, true);
                    unitX = targetPointX;
                    unitY = targetPointY;
                } else {
                    // spread the others on a circle around the point, staying inside the level
                    unitX = x + cosLookup((k << 9) / count, 3072);
                    unitY = y + sinLookup((k << 9) / count, 3072);
                    // A point outside 0 to levelWidth*49152 or 0 to levelHeight*49152 falls back
                    // to the spawn point.
                    boolean inside = unitX >= 0 && unitX <= mapWidth * 49152 && unitY >= 0 && unitY <= mapHeight * 49152;
                    if(!inside) {
                        unitX = x;
                        unitY = y;
                    }
                }
                posX[unit] = unitX;
                posY[unit] = unitY;
            }
        }

        return true;
    }

    private static void loadLevel(int level) {
        // Level n is read as entry n + 1.
        readResourceEntry("/levels", level + 1, false);
        int pos = 0;
        // Entry layout: a width byte, a height byte, then width*height bytes for iconMap followed
        // by as many for debugMap.
        mapWidth = ioBuffer[pos++];
        mapHeight = ioBuffer[pos++];
        int cellCount = mapWidth * mapHeight;
        System.arraycopy(ioBuffer, pos, displayTileMap, 0, cellCount);
        System.arraycopy(ioBuffer, pos + cellCount, logicTileMap, 0, cellCount);
    }

    private static int toTile(int i) {
        // Positions are fixed point with 49152 units per tile. Negatives are shifted by one tile,
        // so -1 lands in tile -1 rather than 0; 60000 gives tile 1.
        return i < 0 ? (i - 49152) / 49152 : i / 49152;
    }

    private static int tileOffset(int i) {
        // Offset inside the tile, kept non-negative for negative positions: 60000 gives 10848, -1
        // gives 49151.
        return i < 0 ? 49152 + i % 49152 : i % 49152;
    }

    private static int tileCenter(int i) {
        // Middle of tile i: tile 2 gives 122880.
        return i * 49152 + 24576;
    }

    private static byte tileAt(int i, int j) {
        return getDisplayTile(toTile(i), toTile(j));
    }

    private static void setCollectedItems(int count) {
        collectedItems = count;
        String countText = formatNumber(count);
        messageBuffer.setLength(0);
        // A null first number leaves the path starting with the slash.
        if(countText != null)
            messageBuffer.append(countText);
        messageBuffer.append("/");
        messageBuffer.append(formatNumber(itemsToCollect));
        collectedItemsText = messageBuffer.toString();
        itemsPanelDirty = true;
    }

    private static void updateUnit(int group, int unit, int x, int y) {
        posX[unit] = x;
        posY[unit] = y;
        byte tile = tileAt(x, y);
        unitTile[unit] = tile;
        boolean wasOnBlocking = hasHistoryFlag(unit, 2);
        boolean onBlocking = isBlockingTile(tile);
        setHistoryFlag(unit, 2, onBlocking, false);
        // Stepping on or off a blocking tile recomputes the velocity, since updateUnitVelocity picks the
        // speed from history flag 2.
        if(wasOnBlocking != onBlocking)
            updateUnitVelocity(groupType[group], unit, heading[unit]);
        int offsetX = tileOffset(x);
        int offsetY = tileOffset(y);
        
        boolean onBlockingFlag = hasHistoryFlag(unit, 2);
        // Flag 4 is set when the unit is off blocking tiles and a tile one step left, right, up or
        // down shows 24.
        boolean nearTile24 = !onBlockingFlag && (tileAt(x - 49152, y) == 24
                || tileAt(x + 49152, y) == 24
                || tileAt(x, y - 49152) == 24
                || tileAt(x, y + 49152) == 24);
        setHistoryFlag(unit, 4, nearTile24, false);
        if(group == playerGroup) {
            // The left neighbour counts only while the offset is under 36864 (three quarters of a
            // tile), the right one only while it is over 12288; the same holds vertically.
            boolean besideBlocked = offsetX < 36864 && isBlockedAt(x - 49152, y, false)
                    || offsetX > 12288 && isBlockedAt(x + 49152, y, false)
                    || offsetY < 36864 && isBlockedAt(x, y - 49152, false)
                    || offsetY > 12288 && isBlockedAt(x, y + 49152, false);
            setHistoryFlag(unit, 128, besideBlocked, false);
            if(besideBlocked)
                lastBlockedTick[unit] = tick;
            if(unit == playerUnit) {
                if(nearTile24 || tileAt(x + playerStepX, y + playerStepY) == 24) {
                    // The early returns leave history flag 256 as it was.
                    if(hasHistoryFlag(unit, 1) || tick - unitFlagTick[unit] <= 8 && clock.getElapsed() - lastKeyPressTime >= 100)
                        return;
                    setHistoryFlag(unit, 256, true, false);
                } else {
                    if(onBlockingFlag)
                        return;
                    setHistoryFlag(unit, 256, false, false);
                }
            } else {
                boolean focusNearTile24 = unit != playerUnit && hasHistoryFlag(playerUnit, 4);
                // Other units of the controlled queue copy the focus unit's flag 4, unless they
                // stand on a blocking tile.
                setHistoryFlag(unit, 4, focusNearTile24 && !onBlockingFlag, false);
            }
        }
    }

    

    private static void setUnitHeading(int kind, int unit, int newHeading) {
        heading[unit] = newHeading;

        lastTurnTick[unit] = tick;
        updateUnitVelocity(kind, unit, newHeading);
    }

    // speed depends on tile flag 2 and the unit kind
    private static void updateUnitVelocity(int kind, int unit, int newHeading) {
        // Speed per step is 4915 on a blocking tile for every kind. Otherwise it is 9830 for kind
        // 0, 4096 for kind 1 and 6144 for the rest.
        int speed = hasHistoryFlag(unit, 2) ? 4915 : kind == 0 ? 9830 : kind == 1 ? 4096 : 6144;
        int stepX = cosLookup(newHeading, speed);
        int stepY = sinLookup(newHeading, speed);
        unitStepX[unit] = stepX;
        unitStepY[unit] = stepY;
        if(unit == playerUnit)
            if(speed == 4915) {
                playerFacingX = cosLookup(newHeading, 9830);
                playerFacingY = sinLookup(newHeading, 9830);
            } else {
                playerFacingX = stepX;
                playerFacingY = stepY;
            }
    }

    private static boolean isBetween(int rayX, int rayY, int aX, int aY, int bX, int bY, int margin) {
        int dx = bX - aX, dy = bY - aY;
        if(rayX < 0) {
            dy += 4096;
            if(rayY < 0)
                dx -= 4096;
            else
                dx += 4096;
        }
        else {
            dy -= 4096;
            if(rayY < 0)
                dx -= 4096;
            else
                dx += 4096;
        }
        // With no horizontal difference no angle is taken, and the sign of dy against rayX
        // decides.
        if(dx == 0) {
            if(rayX > 0) {
                if(dy > 0)
                    return true;
                return false;
            }
            if(rayX < 0) {
                if(dy < 0)
                    return true;
                return false;
            }
            return false;
        }
        int pointSlope = fixedDivide(dy, dx);
        if(rayX == 0) {
            if(rayY < 0) {
                if(dx > 0)
                    return true;
                return false;
            }
            if(dx < 0)
                return true;
            return false;
        }
        int raySlope = fixedDivide(rayY, rayX);
        if((dx > 0 && rayX > 0) || (dx < 0 && rayX < 0)) {
            if(pointSlope > raySlope)
                return true;
            return false;
        }
        if(pointSlope < raySlope)
            return true;
        return false;
    }

    private static void addSparkle(byte kind, int x, int y) {
        // Always records kind 8 with d of 0, stamped with the clock.
        addEffect((byte) 8, x, y, 0, clock.getElapsed());
    }

    // linear congruential step on the shared random state
    private static int nextRandom() {
        // By operator precedence the state becomes (randomState + 845421) XOR the constant. The
        // return is (state * multiplier + 11) masked to 31 bits, so it is never negative.
        randomState = randomState + 845421 ^ 0xdeece66d;
        return randomState * -554899859 + 11 & 0x7fffffff;
    }

    private static int addEffect(byte kind, int x, int y, int data, int effectSeedValue) {
        int slot = -1;
        // Events are only recorded in mode 22. Otherwise, or when all 16 entries are taken, -1
        // comes back.
        if(currentScreenId != 22)
            return -1;
        for(int k = 0; k < 16; k++)
            if(effectKinds[k] == -1) {
                slot = k;
                break;
            }

        if(slot == -1)
            return slot;
        effectKinds[slot] = kind;
        effectX[slot] = x;
        effectY[slot] = y;
        effectData[slot] = data;
        effectSeed[slot] = effectSeedValue;
        effectStartTime[slot] = tick * 70;
        return slot;

        
    }

    private static void drawSparkle(int baseX, int baseY, int progress, int style) {
        int useYellow = style == 872393216 ? 1 : 0;
        int wobblePhase = progress % 512;

        // Adds a small wobble from progress; wobblePhase * 512 / 512 equals wobblePhase.
        baseX += sinLookup(256 + wobblePhase * 512 / 512, 4);
        baseY = baseY + sinLookup(wobblePhase * 512 / 512, 4) + 24;

        // Every fifth tick the bright colour is white.
        int light_colour = tick % 5 == 0 ? 16777215 : useYellow != 0 ? 16768256 : 5592575;
        int num_dots = 40;
        int dot_size = 1;
        int dark_colour = useYellow != 0 ? 13412864 : 2293759;

        int dot_colour = light_colour;
        int shrinkProgress = progress;
        int range = 1024;
        int xRange = 24;
        int yRange = 24;
        int y = baseY;
        int x = baseX;
        Graphics g = screenGraphics;
        // The scatter area shrinks as progress grows: progress = 0 gives 25 by 25, and progress = 1024 gives 1 by 1.
        int xSpan = 1 + ((range - shrinkProgress) * xRange) / range;
        int ySpan = 1 + ((range - shrinkProgress) * yRange) / range;
        boolean pulse = currentScreenId == 22;
        int originX = x - 12;
        int originY = y - 36;
        if(dark_colour == -1)
            g.setColor(dot_colour);
        while(--num_dots >= 0) {
            if(dark_colour != -1)
                if(pulse && randomBelow(2) == 0)
                    g.setColor(dark_colour);
                else 
                    g.setColor(dot_colour);

            // Outside mode 22 all 40 dots land on one point, 12 right and 12 down from the origin.
            int dotX = originX + (pulse ? randomBelow(xSpan) : 12);
            int dotY = originY + (pulse ? randomBelow(ySpan) : 12);
            fillCircle(g, dotX, dotY, dot_size, dot_size);
        }
    }

    private static boolean isActive() {
        return pathBlocked ? true : false;
    }

    private static void separateUnits(int mover) {
        // Tests the position the mover is about to take: current plus pending delta.
        int px = moveOriginX + deltaX;
        int py = moveOriginY + deltaY;
        int otherX;
        int otherY;
        int pushX;
        int pushY;
        for(int other = 16; --other >= 0; ) {
            if(mover != other && unitState[other] == -1) {
                byte t = unitGroup[other];
                // The focus unit of the controlled queue is skipped while it has history flag 1.
                if(t == playerGroup && other == playerUnit && hasHistoryFlag(playerUnit, 1))
                    continue;
                otherX = posX[other];
                otherY = posY[other];
                if(withinRadius(px, py, otherX, otherY, 24576)) {
                    pushX = signum(px - otherX) << 12;
                    pushY = signum(py - otherY) << 12;
                    // Besides pushing 4096 apart on each axis, the mover sidesteps at right
                    // angles, one way for higher slots and the other for lower ones.
                    int sideX = other >= mover ? pushY : -pushY;
                    int sideY = other >= mover ? -pushX : pushX;
                    deltaX += pushX + sideX;
                    deltaY += pushY + sideY;
                }
            }
        }

    }

    private static int steerAroundObstacle(byte kind, int unit, boolean softBlock) {
        int moveFromX = moveOriginX;
        int moveFromY = moveOriginY;
        // Returns 1 when the pending move is clear. Otherwise a new delta is chosen: -3 means a
        // unit was re-headed, while -4 and -2 mean the focus unit was stopped.
        if(isBlockedAt(moveFromX + deltaX, moveFromY + deltaY, softBlock)) {
            int move_speed = kind != 1 ? 9830 : 4096;
            int start_angle = heading[unit];
            int left_angle = start_angle;
            int right_angle = start_angle;
            boolean blocked_left = isBlockedOffset(moveFromX, moveFromY, left_angle, move_speed, softBlock);
            boolean blocked_right = isBlockedOffset(moveFromX, moveFromY, right_angle, move_speed, softBlock);
            
            // turn both ways until one side is free
            for(int triesLeft = 512; --triesLeft >= 0 && blocked_left && blocked_right; blocked_right = isBlockedOffset(moveFromX, moveFromY, right_angle, move_speed, softBlock)) {
                left_angle = (left_angle + 512 + 1) % 512;
                right_angle = (right_angle + 512 - 1) % 512;
                blocked_left = isBlockedOffset(moveFromX, moveFromY, left_angle, move_speed, softBlock);
            }

            // Tiles are read at the blocked target before deltaX and deltaY are replaced below.
            int tx = toTile(moveFromX + deltaX);
            int ty = toTile(moveFromY + deltaY);
            byte display_tile = getDisplayTile(tx, ty);
            byte map_tile = getTile(tx, ty);

            int angle = !blocked_left ? left_angle : right_angle;
            deltaX = cosLookup(angle, move_speed);
            deltaY = sinLookup(angle, move_speed);
            // Any kind other than 0 just takes the new heading.
            if(kind != 0) {
                setUnitHeading(kind, unit, angle);
                return -3;
            }
            if(unit == playerUnit) {
                // On tile 24 the focus unit stops instead of turning.
                if(display_tile == 24) {
                    deltaX = 0;
                    deltaY = 0;
                    return -4;
                }
                tx = toTile(posX[playerUnit]);
                ty = toTile(posY[playerUnit]);
                // In each quarter of the circle the focus unit stops when both tiles at that
                // diagonal corner are blocked, e.g. for 256 to 384 the tiles to the left and
                // above.
                if(start_angle > 256 && start_angle < 384) {
                    if((isBlockedAt(tileCenter(tx - 1), tileCenter(ty), true) && isBlockedAt(tileCenter(tx), tileCenter(ty - 1), true))) {
                        deltaX = 0;
                        deltaY = 0;
                        return -2;
                    }
                } else if(start_angle > 128 && start_angle < 256) {
                    if(isBlockedAt(tileCenter(tx - 1), tileCenter(ty), true) && isBlockedAt(tileCenter(tx), tileCenter(ty + 1), true)) {
                        deltaX = 0;
                        deltaY = 0;
                        return -2;
                    }
                } else if(start_angle > 384 && start_angle < 512) {
                    if(isBlockedAt(tileCenter(tx + 1), tileCenter(ty), true) && isBlockedAt(tileCenter(tx), tileCenter(ty - 1), true)) {
                        deltaX = 0;
                        deltaY = 0;
                        return -2;
                    }
                } else if(start_angle > 0 && start_angle < 128) {
                    if(isBlockedAt(tileCenter(tx + 1), tileCenter(ty), true) && isBlockedAt(tileCenter(tx), tileCenter(ty + 1), true)) {
                        deltaX = 0;
                        deltaY = 0;
                        return -2;
                    }
                }
            } else
                if(((0xe46000 & 1 << display_tile) != 0) || map_tile == 3) {
                    setUnitHeading(kind, unit, angle);
                    return -3;
                }
        }
        return 1;
    }

    private static void nudgeUnit(int x, int y) {
        int offsetX = tileOffset(x);
        // Within a quarter tile of the left edge, with a blocked tile to the left, the unit is
        // pushed 4096 right. The right edge mirrors this.
        if(offsetX < 12288 && isBlockedAt(x - 49152, y, false))
            deltaX = deltaX + 4096;
        else
            if(offsetX > 36864 && isBlockedAt(x + 49152, y, false))
                deltaX = deltaX - 4096;
    }

    private static void checkLineOfSight(int unit, int targetTileX, int targetTileY) {
        // Walks the line from the target tile (targetTileX, targetTileY) toward the unit's tile, one step per tile on
        // the longer axis, including the target but not the unit's own tile. A 24 only marks
        // sightPartial and the walk goes on. A passable tile or map tile 3 sets sightBlocked and
        // stops the walk. When both tiles coincide nothing is checked and both flags stay false.
        sightPartial = false;
        sightBlocked = false;
        int unitTileX = toTile(posX[unit]);
        int unitTileY = toTile(posY[unit]);
        int diffX = unitTileX - targetTileX;
        int diffY = unitTileY - targetTileY;
        int signX = signum(diffX);
        int signY = signum(diffY);
        int distX = abs(diffX);
        int distY = abs(diffY);
        int colStep;
        // Stepping along the longer axis keeps the divisor nonzero: diffY here, and diffX below, which
        // is zero only when its loop does not run.
        if(distY > distX) {
            for(int rowStep = distY; --rowStep >= 0; ) {
                int lineTileX = targetTileX + (signY * rowStep * diffX) / diffY;
                int lineTileY = targetTileY + signY * rowStep;
                byte lineTile = getDisplayTile(lineTileX, lineTileY);
                if(lineTile == 24) {
                    sightPartial = true;
                } else
                    if(isPassableTile(lineTile) || getTile(lineTileX, lineTileY) == 3) {
                        sightBlocked = true;
                        return;
                    }
            }

        } else {
            colStep = distX;
            while(--colStep >= 0) {
                int walkTileX = targetTileX + signX * colStep;
                int walkTileY = targetTileY + (signX * colStep * diffY) / diffX;
                byte walkTile = getDisplayTile(walkTileX, walkTileY);
                if(walkTile == 24)
                    sightPartial = true;
                else
                    if(isPassableTile(walkTile) || getTile(walkTileX, walkTileY) == 3) {
                        sightBlocked = true;
                        return;
                    }
            }

        }
    }

    private static boolean pullTowardTileCenter(int unit, int x, int y) {
        int tileX = toTile(x);
        int tileY = toTile(y);
        int centerX = tileCenter(tileX);
        int centerY = tileCenter(tileY);
        // Outside 6144 of the centre the unit moves a fifth of the way in, so 20000 from the
        // centre becomes 16000. Returns true only then.
        if(!withinRadius(centerX, centerY, x, y, 6144)) {
            posX[unit] = (x * 80 + centerX * 20) / 100;
            posY[unit] = (y * 80 + centerY * 20) / 100;
            return true;
        } else {
            return false;
        }
    }

    private static void computeFormationPoint(int leaderUnit, int unit, boolean playerSquad, boolean singleFile, boolean pullBack) {
        int place = unitGroupPlace[unit];
        // With singleFile true the unit trails its direct predecessor: there is no sideways offset, and
        // it takes one step back along prevInGroup.
        int row = !singleFile ? formationRowOf[place] : place;
        int rowPos = place - (!singleFile ? formationRowStart[row] : place);
        int refUnit = unit;
        int stepsBack = !singleFile ? place - formationRowStart[row - 1] : 1;
        while (--stepsBack >= 0 ) {
            refUnit = prevInGroup[refUnit];
        }
        int refX = posX[refUnit];
        int refY = posY[refUnit];
        int shift;
        int scaledStepX;
        int scaledStepY;
        int pointX;
        // Leaders use the velocity times 4 and pull back half of that. Others use it times 16 and
        // pull back an eighth. Either way the pull-back is two velocity steps.
        if(!playerSquad)
            shift = 4;
        else
            shift = 2;
        scaledStepX = unitStepX[leaderUnit] << shift;
        scaledStepY = unitStepY[leaderUnit] << shift;
        if(pullBack) {
            refX -= !playerSquad ? scaledStepX / 8 : scaledStepX / 2;
            refY -= !playerSquad ? scaledStepY / 8 : scaledStepY / 2;
        }
        // The sideways spread is at right angles to the velocity, (-y, x) times rowPos, less half a
        // step when not trailing.
        pointX = (-scaledStepY * rowPos - (!singleFile ? -scaledStepY / 2 : 0)) + refX;
        int pointY = (scaledStepX * rowPos - (!singleFile ? scaledStepX / 2 : 0)) + refY;
        targetPointX = pointX;
        targetPointY = pointY;
    }

    // The unit is hit by a shot or a blast coming from (x, y). It is knocked away from that point:
    // flag 8 makes the update carry it along a short arc from its place (knockbackStartX/knockbackStartY) toward
    // the knocked-back point (knockbackX/knockbackY), a high one when flag 64 is set for a blast, and then
    // remove it with removeUnit. The hit also leaves a type 1 effect and alerts the unit's queue.
    private static void hitUnit(int unit, int x, int y, boolean blast) {
        // A unit already on its way out is not hit again.
        if(hasHistoryFlag(unit, 8))
            return;
        int unitX = posX[unit];
        int unitY = posY[unit];
        int angle = angleOf(unitX - x, unitY - y);
        // A blast throws the unit a full tile, a shot a quarter tile, the same four to one as the
        // arc heights.
        int push = blast ? 49152 : 12288;
        knockbackStartX[unit] = unitX;
        knockbackStartY[unit] = unitY;
        knockbackX[unit] = unitX + cosLookup(angle, push);
        knockbackY[unit] = unitY + sinLookup(angle, push);
        setHistoryFlag(unit, 64, blast, false);
        setHistoryFlag(unit, 8, true, true);
        // The effect sprays away from the shooter. Its low bit asks for the flash, which only
        // shots get; the start is counted in updates, as the effect's age is.
        addEffect((byte) 1, unitX, unitY, angle << 1 | (blast ? 0 : 1), updateCount);
        byte t = unitGroup[unit];
        // Another queue that is hit starts spinning on the spot until 200 ticks after the alarm.
        if(t != playerGroup && !hasFlagBit(t, 32)) {
            setFlagBit(t, 32, true, true);
            alertTick = tick;
        }
    }

    private static void addScore(int points) {
        setScore(levelScore + points);
    }

    // The score is kept in levelScore. The HUD counter shows it as six digits, zero padded,
    // and is marked for redraw: 125 gives "000125".
    private static void setScore(int i) {
        levelScore = i;
        for(int j = 6; --j >= 0; ) {
            scoreDigits[j] = (char)('0' + i % 10);
            i /= 10;
        }
        scorePanelDirty = true;
    }

    /**
     * One game update. It runs the groups first, then the followers, the camera, the shooter check
     * and the alert meter. stopUpdate is tested between phases so that a stopped update does no
     * further work.
     */
    private static void updateLevel() {
        if (levelOver) {
            return;
        }
        // While the level is inactive and a screen is pending, the update only requests state 72.
        if (!debugInfoMode && pendingMessageId != -1) {
            activeFlag = false;
            queuedCommand = 72;
            return;
        }
        // tick advances only when elapsedTime() exceeds 200, while updateCount counts every
        // call. All the tick-based timers below use tick.
        if (elapsedTime() > 200) {
            tick++;
        }
        updateCount++;
        // completeLevel may replace playerUnit, so the camera at line 610 follows the unit that was
        // the player when this update began.
        int playerAtStart = playerUnit;
        if (collectedItems == itemsToCollect || levelPhase == 10 && enemyGroupCount <= 0) {
            completeLevel();
        }
        // completeLevel runs between the two levelOver tests, so the second test is needed before any
        // per-group work.
        if (levelOver) {
            return;
        }
        int player = playerUnit;
        int turn;
        if ((turn = dirX(getHeldDirectionMask(false))) != 0) {
            if (invertTurning == 1) {
                turn = -turn;
            }
            // Reversing the turn direction snaps the view to the unit's angle, so the view does
            // not sweep back from the other side.
            if (turn != lastTurnDir) {
                viewAngle = heading[playerUnit];
            }
            lastTurnDir = turn;
            int holdStart;
            // A key press newer than turnStart restarts the turn ramp from keyHoldStart.
            if (lastKeyReleaseTime > turnStartTime) {
                turnStartTime = holdStart = lastKeyPressTime;
            } else {
                holdStart = turnStartTime;
            }
            // turning speed grows with how long the key has been held
            int turnSpeed = sinLookup(90 * min(clock.getElapsed() - holdStart, 600) / 600, 25);
            // Angles use 512 units per full turn. Adding 512 before % keeps the result
            // non-negative, since Java's % takes the sign of the dividend. For example, (5 + 512 -
            // 10) % 512 = 507.
            setUnitHeading(0, player, (heading[player] + 512 + turn * turnSpeed) % 512);
        }
        boolean playerMoving = hasHistoryFlag(player, 1);
        int targetAngle = heading[playerUnit];
        if (viewAngle != targetAngle) {
            // The view follows the body at 20 per update while moving and 10 when no shooter is
            // tracked. It freezes while a shooter is tracked and the player stands still.
            int maxStep = playerMoving ? 20 : spottedTick == -1 ? 10 : 0;
            if (abs(targetAngle - viewAngle) <= maxStep) {
                viewAngle = targetAngle;
            } else {
                // This steps in the direction of lastTurnDir, not along the shorter way round.
                viewAngle = (512 + viewAngle + (lastTurnDir > 0 ? maxStep : -maxStep)) % 512;
            }
        }
        // edges of the player's view cone
        int halfCone = (playerMoving ? 42 : 85) >> 1;
        coneStartX = cosLookup(viewAngle - halfCone, 245760);
        coneStartY = sinLookup(viewAngle - halfCone, 245760);
        coneEndX = cosLookup(viewAngle + halfCone, 245760);
        coneEndY = sinLookup(viewAngle + halfCone, 245760);
        allyEngaged = false;
        threatLevel = 0;
        // Both update loops walk 16 slots, and -128 marks an empty slot. Group state 0 drives the
        // player, 2 an active group, and 1 a group waiting to spawn.
        for (int group = 0; group < 16; group++) {
            byte state;
            if ((state = groupState[group]) != -128) {
                // The result is used as a facing angle toward the player in the setUnitHeading calls
                // below.
                groupAngleToPlayer[group] = angleOf(posX[playerUnit] - groupX[group],
                        posY[playerUnit] - groupY[group]);
                groupUpdate: {
                    if (state == 0) {
                        if (isActive()) {
                            setHistoryFlag(playerUnit, 1, false, true);
                        } else {
                            int unit;
                            if (!hasHistoryFlag(unit = playerUnit, 8)) {
                                int startX = posX[unit];
                                int startY = posY[unit];
                                int pushResult = 1;
                                if (hasHistoryFlag(unit, 32)) {
                                    int elapsed;
                                    // A throw keeps flag 32 for 14 frames. The grenade leaves
                                    // once, after frame 7, 20 facing units ahead. It is guarded by
                                    // throwTick == -1.
                                    if ((elapsed = tick - unitFlagTick[unit]) >= 14) {
                                        setHistoryFlag(unit, 32, false, true);
                                    } else if (throwTick == -1 && elapsed > 7) {
                                        setGrenadeCount(grenadeCount - 1);
                                        throwDone = false;
                                        throwTick = tick;
                                        throwTargetX = posX[playerUnit] + playerFacingX * 20;
                                        throwTargetY = posY[playerUnit] + playerFacingY * 20;
                                    }
                                } else {
                                    // A throw starts only when no grenade is in flight and some
                                    // remain.
                                    if (throwTick == -1 && (isKeyDown(8) || isKeyPressedBit(53)) && grenadeCount > 0) {
                                        setHistoryFlag(unit, 32, true, true);
                                    } else {
                                        int keys = getHeldDirectionMask(false);
                                        previousKeys = currentKeys;
                                        currentKeys = keys;
                                        moveOriginX = startX;
                                        moveOriginY = startY;
                                        deltaX = 0;
                                        deltaY = 0;
                                        if (keys == 0) {
                                            nudgeUnit(startX, startY);
                                        }
                                        if ((keys & 1) != 0) {
                                            deltaX += unitStepX[unit];
                                            deltaY += unitStepY[unit];
                                            // forwardStartTick is set only on the frame the
                                            // forward bit goes down, and it feeds the squad ramp
                                            // at line 557.
                                            if ((previousKeys & 1) == 0) {
                                                forwardStartTick = tick;
                                            }
                                        } else if ((keys & 4) != 0) {
                                            // Backing up moves at half the forward step. Forward
                                            // wins when both bits are set.
                                            deltaX -= unitStepX[unit] / 2;
                                            deltaY -= unitStepY[unit] / 2;
                                        }
                                        playerStepX = deltaX;
                                        playerStepY = deltaY;
                                        if (deltaX != 0 || deltaY != 0) {
                                            if ((pushResult = steerAroundObstacle((byte) 0, unit, hasHistoryFlag(unit, 256))) < 0) {
                                                viewAngle = heading[playerUnit];
                                            }
                                            updateUnit(group, unit, moveOriginX + deltaX, moveOriginY + deltaY);
                                        }
                                    }
                                    int newX = posX[unit];
                                    int newY = posY[unit];
                                    boolean moved = newX != startX || newY != startY;
                                    setHistoryFlag(unit, 1, moved, true);
                                    // pushResult stays 1 when no move was tried, so only this
                                    // update's -2 marks the player blocked.
                                    playerBlocked = pushResult == -2;
                                    // Every 50th frame while the player stands still, a random
                                    // squad member starts wandering. Seeding with frameCount makes
                                    // the pick repeat for the same frame.
                                    if (!moved && tick % 50 == 0 && clock.getElapsed() - lastKeyPressTime > 2000) {
                                        Stopwatch.random.setSeed(tick);
                                        int steps = randomBelow(groupSize[unitGroup[unit]]);
                                        int member = unit;
                                        for (; steps > 0; steps--) {
                                            member = nextInGroup[member];
                                        }
                                        if (wanderCount[member] == 0) {
                                            wanderCount[member] = (randomBelow(200) & 1) == 0 ? 32 : -32;
                                        }
                                    }
                                    int tileX = toTile(newX);
                                    int tileY = toTile(newY);
                                    byte tile;
                                    // Because && binds tighter than ||, tile 25 is taken only with
                                    // fewer than 3 grenades, while tile 42 is always taken.
                                    if ((tile = getTile(tileX, tileY)) != 0 && tile == 25 && grenadeCount < 3 || tile == 42) {
                                        if (tile == 25) {
                                            addSparkle((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            setGrenadeCount(3);
                                            setTile(tileX, tileY, (byte) 49, true);
                                        } else if (tile == 42) {
                                            addSparkle((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            addScore(25);
                                            setCollectedItems(collectedItems + 1);
                                            setTile(tileX, tileY, (byte) 0, true);
                                            removeObjectAt(tileCenter(tileX), tileCenter(tileY), (byte) 3);
                                        }
                                        if (collectedItems != itemsToCollect) {
                                            musicStopped = false;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (state == 2) {
                        byte leader;
                        if (!hasHistoryFlag(leader = groupLeader[group], 8)) {
                            boolean alerted;
                            // An alerted group turns 64 per update, a full turn every 8 updates.
                            // After 200 frames past alertTick it restores groupAngle and clears
                            // flag 32.
                            if (hasFlagBit(group, 32)) {
                                // alerted groups spin in place for a while
                                setUnitHeading(1, leader, (heading[leader] + 64) % 512);
                                if (tick - alertTick > 200) {
                                    setUnitHeading(1, leader, groupHeading[group]);
                                    setFlagBit(group, 32, false, true);
                                }
                                alerted = true;
                            } else {
                                alerted = false;
                            }
                            if (!alerted) {
                                int leaderX = posX[leader];
                                int leaderY = posY[leader];
                                moveOriginX = leaderX;
                                moveOriginY = leaderY;
                                deltaX = 0;
                                deltaY = 0;
                                int tileX = toTile(leaderX);
                                int tileY = toTile(leaderY);
                                // When the leader fails both checks, the group goes back to state
                                // 1. That lets it respawn at groupX/groupY once the check at line
                                // 452 passes. A leader of -2 also stops line 467 from reading the
                                // removed leader.
                                if (!withinRadius(viewCenterX, viewCenterY, leaderX, leaderY, despawnRange) && !isInBounds(leaderX, leaderY)) {
                                    // group left the active area: remove its units
                                    groupState[group] = 1;
                                    int member = groupLeader[group];
                                    int remaining = groupSize[group];
                                    while (--remaining >= 0) {
                                        // The next link is read before the member is cleared, so
                                        // the walk never reads the links of a released slot.
                                        int next = nextInGroup[member];
                                        clearSlotData(member);
                                        resetSlot(member, false);
                                        member = next;
                                    }
                                    groupLeader[group] = -2;
                                    groupTail[group] = -2;
                                } else {
                                    int playerX = posX[playerUnit];
                                    int playerY = posY[playerUnit];
                                    // Beyond the 491520 check, the leader only turns toward the
                                    // player.
                                    if (!withinRadius(playerX, playerY, leaderX, leaderY, 491520)) {
                                        setUnitHeading(1, leader, groupAngleToPlayer[group]);
                                    } else {
                                        boolean engaged = false;
                                        boolean near = withinRadius(playerX, playerY, leaderX, leaderY, 245760);
                                        if (near) {
                                            if (!allyEngaged) {
                                                // Only one ally per update can gain flag 16, and its
                                                // target is saved in targetX/targetY for line 670.
                                                // After an ally is found, the loop keeps clearing
                                                // flag 16 on the remaining allies. Once allyEngaged
                                                // is true, later near groups skip the scan and just
                                                // add to threatLevel.
                                                for (int ally = groupTail[playerGroup]; ally != -1; ally = prevInGroup[ally]) {
                                                    if (!hasHistoryFlag(ally, 8)) {
                                                        setHistoryFlag(ally, 16, false, false);
                                                        if (!allyEngaged) {
                                                            checkLineOfSight(ally, tileX, tileY);
                                                            // An ally counts as engaged when sight is not
                                                            // blocked. Partial sight is enough only when the
                                                            // ally is moving (flag 1) or lacks flag 4.
                                                            if (!sightBlocked && (!sightPartial || hasHistoryFlag(ally, 1)
                                                                    || !hasHistoryFlag(ally, 4))) {
                                                                allyEngaged = true;
                                                                setHistoryFlag(ally, 16, true, false);
                                                                attackerX = leaderX;
                                                                attackerY = leaderY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (allyEngaged) {
                                                threatLevel += groupSize[group];
                                                engaged = true;
                                            }
                                        }
                                        setFlagBit(group, 1, engaged, false);
                                        setFlagBit(group, 16, engaged, true);
                                        // Very close, the leader turns away from the player: +256
                                        // is a half turn.
                                        if (near && withinRadius(playerX, playerY, leaderX, leaderY, 147456)) {
                                            setUnitHeading(1, leader, (groupAngleToPlayer[group] + 256) % 512);
                                        } else if (hasFlagBit(group, 128)) {
                                            // With flag 128, the leader switches every 25 frames
                                            // between facing its goal and facing the player.
                                            setUnitHeading(1, leader,
                                                    tick % 50 < 25 ? angleOf(groupStartX[group] - posX[leader],
                                                            groupStartY[group] - posY[leader]) : groupAngleToPlayer[group]);
                                        } else {
                                            // inFireRange holds between the 196608 check and the
                                            // 344064 check. The closer 147456 case has already
                                            // been handled at line 356.
                                            boolean inFireRange = near && !withinRadius(playerX, playerY, leaderX, leaderY, 196608)
                                                    && withinRadius(playerX, playerY, leaderX, leaderY, 344064);
                                            boolean canSee = false;
                                            if (inFireRange) {
                                                checkLineOfSight(playerUnit, tileX, tileY);
                                                if (!sightBlocked && !sightPartial) {
                                                    canSee = true;
                                                }
                                            }
                                            if (hasFlagBit(group, 4)) {
                                                if (canSee) {
                                                    setFlagBit(group, 4, false, false);
                                                } else {
                                                    byte tile;
                                                    boolean interrupted;
                                                    if (isBoxTile(tile = getTile(toTile(leaderX), toTile(leaderY)))) {
                                                        // Arrow tiles map to eighth turns of the 512-unit
                                                        // circle. Tile 6 gives 0, and tile 7 gives 512 * 1 /
                                                        // 8 = 64.
                                                        int arrowAngle = 512 * (tile - 6) / 8;
                                                        if (heading[leader] != arrowAngle) {
                                                            if (pullTowardTileCenter(leader, leaderX, leaderY)) {
                                                                interrupted = true;
                                                            } else {
                                                                setUnitHeading(groupType[unitGroup[leader]], leader, arrowAngle);
                                                                interrupted = false;
                                                            }
                                                        } else {
                                                            interrupted = false;
                                                        }
                                                    } else if (tile == 5) {
                                                        if (!hasFlagBit(group, 8)) {
                                                            if (pullTowardTileCenter(leader, leaderX, leaderY)) {
                                                                interrupted = true;
                                                            } else {
                                                                moveBox(unitGroup[leader], 1, false, true);
                                                                setFlagBit(group, 8, true, false);
                                                                interrupted = false;
                                                            }
                                                        } else {
                                                            interrupted = false;
                                                        }
                                                    } else {
                                                        setFlagBit(group, 8, false, false);
                                                        interrupted = false;
                                                    }
                                                    // An interrupting tile event ends this group's
                                                    // update, so the leader does not move this frame.
                                                    // Line 466 still runs.
                                                    if (interrupted) {
                                                        break groupUpdate;
                                                    }
                                                    // Re-plans when the leader has stopped, or every 200
                                                    // frames. If moveBox fails, the leader faces the
                                                    // player and flag 4 is dropped.
                                                    if ((!hasHistoryFlag(leader, 1) || tick % 200 == 0)
                                                            && !moveBox(group, 2, false, false)) {
                                                        setUnitHeading(1, leader, groupAngleToPlayer[group]);
                                                        setFlagBit(group, 4, false, false);
                                                    }
                                                }
                                            } else if (canSee) {
                                                if (near && withinRadius(playerX, playerY, leaderX, leaderY, 98304)) {
                                                    if (tick - lastTurnTick[leader] > 5) {
                                                        // Up close, the leader sweeps a full turn every 50
                                                        // frames, but turns at most every 6 frames. For
                                                        // example, frame 25 of the cycle gives (25 << 9) /
                                                        // 50 = 256, a half turn.
                                                        setUnitHeading(1, leader, (tick % 50 << 9) / 50);
                                                    }
                                                } else if (inFireRange) {
                                                    setUnitHeading(1, leader, groupAngleToPlayer[group]);
                                                }
                                            } else {
                                                if (moveBox(group, 2, false, false)) {
                                                    setFlagBit(group, 4, true, false);
                                                } else {
                                                    setUnitHeading(1, leader, groupAngleToPlayer[group]);
                                                    setFlagBit(group, 4, false, false);
                                                }
                                            }
                                        }
                                        nudgeUnit(leaderX, leaderY);
                                        deltaX += unitStepX[leader];
                                        deltaY += unitStepY[leader];
                                        if (deltaX != 0 || deltaY != 0) {
                                            separateUnits(leader);
                                            steerAroundObstacle((byte) 1, leader, false);
                                            updateUnit(group, leader, moveOriginX + deltaX, moveOriginY + deltaY);
                                        }
                                        int newX = posX[leader];
                                        int newY = posY[leader];
                                        setHistoryFlag(leader, 1, newX != leaderX || newY != leaderY, true);
                                        // The group position follows its leader and is what the
                                        // spawn test and the player angle use.
                                        groupX[group] = newX;
                                        groupY[group] = newY;
                                    }
                                }
                            }
                        }
                    } else if (state == 1) {
                        int spawnX = groupX[group];
                        int spawnY = groupY[group];
                        if (withinRadius(viewCenterX, viewCenterY, spawnX, spawnY, spawnRange)) {
                            byte size = groupSize[group];
                            groupSize[group] = 0;
                            byte type = groupType[group];
                            // While tryMove runs, the group is marked -3 with size 0. On failure
                            // both values are restored to state 1 and the old size, so the spawn
                            // is tried again on a later update. On success the state becomes type
                            // + 1.
                            groupState[group] = -3;
                            if (spawnGroupUnits(type, size, spawnX, spawnY, (byte) group)) {
                                groupState[group] = (byte) (type + 2 - 1);
                            } else {
                                groupSize[group] = size;
                                groupState[group] = 1;
                            }
                        }
                    }
                }
                byte leaderUnit;
                // Alerted groups keep the pre-alert angle so line 294 can restore it.
                if (groupState[group] != -128 && !hasFlagBit(group, 32) && (leaderUnit = groupLeader[group]) != -2) {
                    groupHeading[group] = heading[leaderUnit];
                }
            }
        }
        int unit = 16;
        while (--unit >= 0 && !levelOver) {
            if (unitState[unit] != -128) {
                byte group = unitGroup[unit];
                byte leader = groupLeader[group];
                byte type = groupType[group];
                int startX = posX[unit];
                int startY = posY[unit];
                moveOriginX = startX;
                moveOriginY = startY;
                deltaX = 0;
                deltaY = 0;
                followStepX = 0;
                followStepY = 0;
                if (type == 0) {
                    int leaderX = posX[leader];
                    int leaderY = posY[leader];
                    // Type-0 followers that fail both checks snap onto the leader and skip the
                    // rest of this update.
                    if (!withinRadius(startX, startY, leaderX, leaderY, 737280) && !isInBounds(startX, startY)) {
                        posX[unit] = leaderX;
                        posY[unit] = leaderY;
                        continue;
                    }
                }
                if (hasHistoryFlag(unit, 8)) {
                    int elapsed;
                    // The flag-8 arc ends after 3 frames, and removeUnit is called on that slot.
                    // Flag 64 uses an arc height four times as high.
                    if ((elapsed = tick - unitFlagTick[unit]) >= 3) {
                        removeUnit(unit);
                        continue;
                    }
                    boolean high = hasHistoryFlag(unit, 64);
                    int height = sinLookup((elapsed << 8) / 10, high ? 49152 : 12288);
                    int x = easeOut(knockbackStartX[unit], knockbackX[unit], elapsed, 10);
                    int y = easeOut(knockbackStartY[unit], knockbackY[unit], elapsed, 10);
                    unitHeight[unit] = height;
                    updateUnit(group, unit, x, y);
                    continue;
                }
                if (unit != leader) {
                    if (hasFlagBit(group, 32)) {
                        // Followers spin with an alerted group and do not move.
                        setUnitHeading(type, unit, (heading[unit] + 64) % 512);
                        continue;
                    }
                    follow: {
                        if (recoilTicks[unit] > 0) {
                            int unitHeading = heading[unit];
                            int speed = type == 1 ? 6144 : 2457;
                            deltaX = cosLookup(unitHeading, speed);
                            deltaY = sinLookup(unitHeading, speed);
                            recoilTicks[unit]--;
                        } else {
                            boolean leaderMoving;
                            if (leaderMoving = hasHistoryFlag(leader, 1)) {
                                // Leader movement cancels any wander in progress.
                                wanderCount[unit] = 0;
                            } else {
                                int wander;
                                int wanderLeft;
                                if ((wanderLeft = abs(wander = wanderCount[unit])) != 0) {
                                    // Wandering counts unitWander from ±32 toward 0, one per
                                    // update. The follower turns only on the even counts 32, 30
                                    // and 2. A positive start turns -64, -64, then +64, a net -64,
                                    // and a negative start mirrors this. The follower takes no
                                    // step while wandering.
                                    if ((wanderLeft & 1) == 0 && (wanderLeft <= 3 || wanderLeft >= 29)) {
                                        int newAngle = (512 + heading[unit]
                                                + 64 * (wanderLeft <= 16 ? -1 : 1) * (wander > 0 ? -1 : 1)) % 512;
                                        heading[unit] = newAngle;
                                    }
                                    wanderCount[unit] = wander > 0 ? wander - 1 : wander + 1;
                                    break follow;
                                }
                            }
                            int goalX;
                            int goalY;
                            if (leaderMoving) {
                                boolean playerSquad;
                                boolean urgent = (playerSquad = group == playerGroup)
                                        && (hasHistoryFlag(playerUnit, 128) || tick - lastBlockedTick[unit] < 10);
                                computeFormationPoint(leader, unit, playerSquad, urgent, false);
                                goalX = targetPointX;
                                goalY = targetPointY;
                            } else {
                                goalX = posX[leader];
                                goalY = posY[leader];
                            }
                            if (withinRadius(goalX, goalY, startX, startY, leaderMoving ? 1 : 245760)) {
                                deltaX = 0;
                                deltaY = 0;
                            } else {
                                int weight;
                                if (group == playerGroup) {
                                    // Player-squad followers ease in after forward is pressed. The
                                    // weight climbs 0, 6, 13, 20 over the frames after
                                    // forwardStartTick, and each unit's start is delayed by
                                    // unitFollowDelay / 3, so the squad starts moving one after
                                    // another.
                                    weight = max(0, 20 * min(3, max(0, tick - forwardStartTick - unitGroupPlace[unit] / 3)) / 3);
                                } else {
                                    weight = 20;
                                }
                                int rest = 100 - weight;
                                // The aim point lies weight percent of the way from the unit to
                                // the goal. With a start of 0, a goal of 1000 and a weight of 20,
                                // the aim is 200.
                                int aimX = (goalX * weight + startX * rest) / 100;
                                int aimY = (goalY * weight + startY * rest) / 100;
                                int dx = aimX - startX;
                                int dy = aimY - startY;
                                // Caps the step at (9830 << 2) / 3 = 13106 for type 0 and (4096 <<
                                // 2) / 3 = 5461 for other types.
                                int maxSpeed = ((type == 0 ? 9830 : 4096) << 2) / 3;
                                int absDx = abs(dx);
                                int absDy = abs(dy);
                                int distance;
                                // approximate distance, used to cap the step length
                                if ((distance = (absDx + absDy + max(absDx, absDy)) / 2) > maxSpeed) {
                                    dx = dx * maxSpeed / distance;
                                    dy = dy * maxSpeed / distance;
                                }
                                deltaX = dx;
                                deltaY = dy;
                            }
                            followStepX = deltaX;
                            followStepY = deltaY;
                        }
                    }
                    separateUnits(unit);
                    if (steerAroundObstacle(type, unit, type == 0) < 0) {
                        // A blocked push gives a follower 2 frames of recoil along its own angle.
                        // Type 1 gets 0, so it never recoils this way.
                        recoilTicks[unit] = type == 1 ? 0 : 2;
                    }
                    if (hasHistoryFlag(leader, 1)) {
                        nudgeUnit(startX, startY);
                    }
                    updateUnit(group, unit, moveOriginX + deltaX, moveOriginY + deltaY);
                    setHistoryFlag(unit, 1, deltaX != 0 || deltaY != 0, true);
                    int newAngle;
                    if (followStepX == 0 && followStepY == 0) {
                        // Idle followers re-face on one frame in 20, offset by unit * 2 so they do
                        // not all turn together. Wanderers never re-face here.
                        if (wanderCount[unit] != 0 || (tick + (unit << 1)) % 20 != 0) {
                            continue;
                        }
                        newAngle = group == playerGroup && spottedTick != -1 ? viewAngle : heading[leader];
                    } else {
                        // While backing up (key bit 4), the player's squad keeps the player's
                        // facing instead of facing its own step.
                        newAngle = group == playerGroup && (getHeldDirectionMask(false) & 4) != 0 ? heading[playerUnit]
                                : angleOf(followStepX, followStepY);
                    }
                    heading[unit] = newAngle;
                    lastTurnTick[unit] = tick;
                }
            }
        }
        if (levelOver) {
            return;
        }
        int viewUnit = playerAtStart;
        // The camera leads by 4x the facing vector. Shake applies to one update only, and is then
        // cleared.
        centerView(posX[viewUnit] + (playerFacingX << 2) + shakeX, posY[viewUnit] + (playerFacingY << 2) + shakeY, false);
        shakeX = 0;
        shakeY = 0;
        int current = playerUnit;
        int playerX = posX[current];
        int playerY = posY[current];
        int playerTileX = toTile(playerX);
        int playerTileY = toTile(playerY);
        int shooter = -1;
        int shooterGroup = -1;
        int group = 16;
        // Flag 2 is cleared on every group. Only the group of the first shooter found gets it back
        // at line 658.
        while (--group >= 0) {
            setFlagBit(group, 2, false, false);
            if (shooter == -1 && groupState[group] == 2) {
                for (int member = groupLeader[group]; member != -1; member = nextInGroup[member]) {
                    int memberX = posX[member];
                    int memberY = posY[member];
                    // enemy is close and inside the player's view cone
                    if (!hasHistoryFlag(member, 8) && withinRadius(playerX, playerY, memberX, memberY, 245760)
                            && isBetween(coneStartX, coneStartY, playerX, playerY, memberX, memberY, 4096)
                            && !isBetween(coneEndX, coneEndY, playerX, playerY, memberX, memberY, 4096)) {
                        checkLineOfSight(member, playerTileX, playerTileY);
                        if (!sightBlocked) {
                            shooter = member;
                            shooterGroup = group;
                            break;
                        }
                    }
                }
            }
        }
        if (shooter != -1) {
            // The first frame a shooter is seen only starts the timer. The shot comes after
            // interval more frames. fireInterval is indexed by type - 1, and type 3 never fires.
            if (spottedTick == -1) {
                spottedTick = tick;
            } else if (groupType[shooterGroup] != 3) {
                int interval = fireIntervals[groupType[unitGroup[shooter]] - 1];
                // Partial sight slows firing. The interval is 4x when the shooter has flag 4,
                // otherwise 2x when the player does. An interval of 20 becomes 80 or 40.
                if (sightPartial) {
                    if (hasHistoryFlag(shooter, 4)) {
                        interval <<= 2;
                    } else if (hasHistoryFlag(current, 4)) {
                        interval <<= 1;
                    }
                }
                if (tick - spottedTick >= interval) {
                    hitUnit(shooter, posX[current], posY[current], false);
                    spottedTick = tick;
                }
            }
            setFlagBit(shooterGroup, 2, true, false);
        } else {
            // Losing every shooter resets the timer, so the next sighting waits a full interval
            // again. spottedTick == -1 also lets the view keep turning at line 174.
            spottedTick = -1;
        }
        // The meter refills by 2 per update with no threat. Otherwise it drains threatLevel *
        // alertRate / 2, for example 3 * 4 / 2 = 6. The result is clamped to 0..alertMax.
        if (threatLevel == 0) {
            squadHealth = clamp(squadHealth + 2, 0, squadHealthMax);
        } else {
            squadHealth = clamp(squadHealth - threatLevel * healthDrainRate / 2, 0, squadHealthMax);
        }
        // When the meter empties, the engaged ally fires at the saved target. The meter refills
        // only if the squad has more than one member. A lone player therefore triggers this on
        // every update while it stays at 0.
        if (squadHealth == 0) {
            for (int ally = groupTail[playerGroup]; ally != -1; ally = prevInGroup[ally]) {
                if (hasHistoryFlag(ally, 16)) {
                    hitUnit(ally, attackerX, attackerY, false);
                    if (groupSize[playerGroup] > 1) {
                        squadHealth = squadHealthMax;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sets the grenade count and the HUD panel label that shows it, and marks the panel for
     * redraw. A throw passes the count less one, a grenade pickup 3.
     */
    private static void setGrenadeCount(int count) {
        grenadeCount = count;
        grenadeText = formatNumber(count);
        grenadePanelDirty = true;
    }

    private static void renderGame() {
        // After a layout change the whole screen is cleared before anything is drawn.
        if (isLayoutChanged()) {
            updateLayout();
            fillScreen(0);
        }
        // Camera coordinates are in world units, and the view is centred on them.
        int left = scaleDown(viewCenterX) - boardWidthPx / 2;
        int top = scaleDown(viewCenterY) - boardHeightPx / 2;
        pushTranslate(boardScreenX, boardScreenY, boardWidthPx, boardHeightPx);
        int width = boardWidthPx;
        int height = boardHeightPx;
        Graphics screen = screenGraphics;
        // Redraw the parts of the wrapping tile cache that scrolled into view or changed
        if (cacheDirty) {
            if (cacheImage == null) {
                // The cache is created once as a square the size of the larger cache side and
                // filled black, so undrawn tiles show as black.
                int size = max(tileWidth, tileHeight);
                cacheImage = Image.createImage(size, size);
                backBuffer = cacheImage.getGraphics();
                backBuffer.setColor(0);
                fillRectPositive(backBuffer, 0, 0, size, size);
            }
            cacheDirty = false;
            int firstCol = left / 24;
            int firstRow = top / 24;
            int maxCol = mapWidth - 1;
            int visibleLastCol = firstCol + viewTileCols - 1;
            // Clamped so that no column or row past the map's edge is drawn.
            int lastCol = maxCol < visibleLastCol ? maxCol : visibleLastCol;
            int maxRow = mapHeight - 1;
            int visibleLastRow = firstRow + viewTileRows - 1;
            int lastRow = maxRow < visibleLastRow ? maxRow : visibleLastRow;
            // This redraws only tiles inside the dirty rectangle that are also in view. Tiles
            // outside the view are not redrawn here.
            if (areaRepaint) {
                areaRepaint = false;
                for (int row = firstRow; row <= lastRow; row++) {
                    // Tiles are 24 pixels and the cache wraps. With a backgroundHeight of 192, row
                    // 9 lands at 216 % 192 = 24.
                    int tileY = row * 24 % tileHeight;
                    for (int col = lastCol; col >= firstCol; col--) {
                        int tileX = col * 24 % tileWidth;
                        if (col >= dirtyMinCol && col <= dirtyMaxCol && row >= dirtyMinRow && row <= dirtyMaxRow) {
                            drawTile(backBuffer, col, row, tileX, tileY);
                        }
                    }
                }
            }
            if (fullRedraw) {
                fullRedraw = false;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tileY = row * 24 % tileHeight;
                    for (int col = lastCol; col >= firstCol; col--) {
                        int tileX = col * 24 % tileWidth;
                        drawTile(backBuffer, col, row, tileX, tileY);
                    }
                }
            } else {
                // Incremental scroll: only the rows above and below the previous frame's visible
                // block are drawn, then the columns left and right of it. This relies on
                // lastFirstCol and lastFirstRow still holding the previous call's values.
                for (int row = firstRow; row < lastFirstRow; row++) {
                    drawVerticalStrip(firstCol, lastCol, row, row * 24 % tileHeight);
                }
                for (int row = lastFirstRow + viewTileRows; row <= lastRow; row++) {
                    drawVerticalStrip(firstCol, lastCol, row, row * 24 % tileHeight);
                }
                for (int col = lastFirstCol - 1; col >= firstCol; col--) {
                    drawHorizontalStrip(firstRow, lastRow, col, col * 24 % tileWidth);
                }
                for (int col = lastCol; col >= lastFirstCol + viewTileCols; col--) {
                    drawHorizontalStrip(firstRow, lastRow, col, col * 24 % tileWidth);
                }
            }
            // These must be stored after the redraw, since the next incremental pass compares
            // against them.
            lastFirstCol = firstCol;
            lastFirstRow = firstRow;
        }
        // The view's left and top edges fall at these offsets inside the wrapping cache. Up to
        // four copies of the cache are drawn to cover the seam. With a width of 192 and left =
        // 250, offsetX is 58 and wrapX is 134, so a view wider than 134 needs a second copy at x =
        // 134.
        int offsetX = left % tileWidth;
        int offsetY = top % tileHeight;
        int wrapX = tileWidth - offsetX;
        int wrapY = tileHeight - offsetY;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screen.drawImage(cacheImage, -offsetX, -offsetY, 20);
        if (wrapY < height) {
            screen.drawImage(cacheImage, -offsetX, wrapY, 20);
        }
        if (wrapX < width) {
            screen.drawImage(cacheImage, wrapX, -offsetY, 20);
            if (wrapY < height) {
                screen.drawImage(cacheImage, wrapX, wrapY, 20);
            }
        }
        screen = screenGraphics;
        // Sort units and objects by their y position
        boolean sorted;
        // Bubble sort of the 24 draw slots so that posY falls as the slot number rises. Slots 0-15
        // are units and 16-23 are objects, both sharing posX and posY.
        do {
            sorted = true;
            int k = 24;
            while (--k > 0) {
                int current = drawOrder[k];
                int previous = drawOrder[k - 1];
                if (posY[current] > posY[previous]) {
                    drawOrder[k] = previous;
                    drawOrder[k - 1] = current;
                    sorted = false;
                }
            }
        } while (!sorted);
        // Slots are walked from 23 down to 0, so the smallest y is drawn first and larger y values
        // are painted over it.
        int slot = 24;
        while (--slot >= 0) {
            int index = drawOrder[slot];
            if (index < 16) {
                // A state of -128 marks an empty unit slot, which is skipped. An object kind of
                // -128 does the same for objects.
                if (unitState[index] != -128) {
                    byte group = unitGroup[index];
                    byte kind = groupType[group];
                    boolean hasFlag2 = hasFlagBit(group, 2);
                    boolean hasFlag1 = hasFlagBit(group, 1);
                    int unitX = posX[index];
                    int unitY = posY[index];
                    int screenX = scaleDown(unitX) - left;
                    int screenY = scaleDown(unitY) - top;
                    boolean unitFlag2 = hasHistoryFlag(index, 2);
                    boolean hidden = hasHistoryFlag(index, 8);
                    int animFrame = tick - unitFlagTick[index];
                    // Sprite 13 is drawn at the ground point before the body, so the body is
                    // painted over it.
                    drawFrame(screen, 13, screenX, screenY);
                    // Unit flag 1 counts as active only if the type lacks flag 32. Such a type
                    // gets the spark drawing below instead.
                    boolean active = hasHistoryFlag(index, 1) && !hasFlagBit(group, 32);
                    int sprite = -1;
                    int length = -1;
                    int directions = -1;
                    if (kind == 0) {
                        boolean moving = hasHistoryFlag(index, 4);
                        if (!hidden) {
                            if (hasHistoryFlag(index, 32)) {
                                sprite = 18;
                                length = 56;
                            } else if (index == playerUnit && moving && !unitFlag2 && active && getHeldDirectionMask(false) == 0 && currentScreenId == 22) {
                                if (animFrame >= 2) {
                                    sprite = 17;
                                    length = 8;
                                } else {
                                    sprite = 14;
                                    length = 8;
                                }
                            } else if (unitFlag2 && active) {
                                sprite = 16;
                                length = 48;
                            } else if (moving && !active) {
                                sprite = 17;
                                length = 8;
                            } else if (active || index == playerUnit && playerBlocked) {
                                sprite = 15;
                                length = 32;
                            } else {
                                sprite = 14;
                                length = 8;
                            }
                        } else {
                            sprite = 14;
                            length = 8;
                        }
                        directions = 8;
                    } else if (kind == 1) {
                        if (!hidden && active) {
                            sprite = 20;
                            length = 16;
                        } else {
                            sprite = 19;
                            length = 4;
                        }
                        directions = 4;
                    }
                    animSprite = sprite;
                    animFrameCount = length;
                    bonus2 = directions;
                    multiplier = 2;
                    if (animSprite != -1) {
                        // Sprite 15 runs one frame ahead on even-numbered units, so neighbouring
                        // units do not step in lockstep.
                        if (animSprite == 15 && (index & 1) == 0) {
                            animFrame++;
                        }
                        // Kind-1 units whose type has flag 1 face the heading stored on the type
                        // rather than their own.
                        int facing = hasFlagBit(group, 1) && kind == 1 ? groupHeading[group] : heading[index];
                        int frameCount = animFrameCount / bonus2;
                        // Each sprite holds one block of frameCount frames per direction, and
                        // heading runs 512 to a full turn. With 8 directions and length 32,
                        // frameCount is 4, and a heading of 100 selects block (132 * 8) / 512 = 2,
                        // which is frames 8 to 11.
                        int frameIndex = animFrame / multiplier % frameCount + frameCount * ((facing + 32) * bonus2 / 512);
                        // The body is raised by the unit's height, converted to pixels, while the
                        // ground sprite stays at screenY.
                        int spriteY = screenY - scaleDown(unitHeight[index]);
                        drawFrameAt(screen, animSprite, screenX, spriteY, frameIndex);
                        if (hasFlagBit(group, 32)) {
                            // Electric sparks around the unit
                            randomState = unitX * unitY + tick;
                            int sparkWidth = 10 - (nextRandom() % 10 >> 4);
                            int sparkHeight = 33 - (nextRandom() % 33 >> 2);
                            int segments = 8;
                            int angle = 160;
                            int lineX = screenX + nextRandom() % 3;
                            int lineY = spriteY + (sparkHeight >> 2) + nextRandom() % 3 - (sparkHeight >> 2);
                            while (--segments >= 0) {
                                // Starting at 160 and stepping 32 over 8 segments, the bolt traces
                                // half a turn of an ellipse.
                                int pointX = screenX + cosLookup(angle, cosLookup(sinLookup((tick << 5) + (index << 6), 512), sparkWidth >> 1));
                                int pointY = spriteY + sinLookup(angle, sparkHeight >> 1) - (sparkHeight >> 1);
                                int nextX = pointX + nextRandom() % 3;
                                int nextY = pointY + nextRandom() % 3;
                                screen.setColor(64511);
                                drawLineSegment(screen, lineX, lineY, nextX, nextY);
                                screen.setColor(16777215);
                                // A white copy one pixel to the left thickens the bolt.
                                drawLineSegment(screen, lineX - 1, lineY, nextX - 1, nextY);
                                lineX = nextX;
                                lineY = nextY;
                                angle += 32;
                            }
                            int sparks = 4;
                            int sparkColor = blendColor(16777215, 64511, nextRandom() & 0xff);
                            screen.setColor(sparkColor);
                            while (--sparks >= 0) {
                                int random = nextRandom();
                                int dx = cosLookup(random, sparkWidth >> 1);
                                int dy = sinLookup(random, sparkHeight >> 1);
                                drawLineSegment(screen, screenX + dx, spriteY - 11 + dy, screenX + (dx - 1 + nextRandom() % 3),
                                        spriteY - 11 + (dy - 1 + nextRandom() % 3));
                            }
                        }
                    }
                    if (!hidden && !isLevelOver()) {
                        Stopwatch.random.setSeed(tick);
                        if (hasFlag2) {
                            drawMarker(screen, left, top, screenX, screenY, index, true, false);
                        }
                        if (hasFlag1) {
                            drawMarker(screen, left, top, screenX, screenY, index, false, true);
                        }
                    }
                }
                continue;
            }
            int objectIndex = index - 16;
            byte objectKind;
            if ((objectKind = objectKinds[objectIndex]) != -128) {
                int screenX = scaleDown(posX[index]) - left;
                int screenY = scaleDown(posY[index]) - top;
                int objectSprite;
                if ((objectSprite = objectSprites[objectIndex]) != -1) {
                    if (objectSprite == -1) {
                        drawFrame(screen, objectSprite, screenX, screenY);
                        if (objectKinds[objectIndex] == 4 && tick % 8 < 4) {
                            drawFrameAt(screen, -1, screenX, screenY, 0);
                        }
                        continue;
                    }
                    drawFrameAt(screen, objectSprite, screenX, screenY, tick / 2);
                    continue;
                }
                if (objectKind >= 1 && objectKind <= 3) {
                    // Pulsing ring
                    int pulse = tick % 12;
                    screen.setColor(65535);
                    int maxSize = objectKind == 2 ? 48 : 24;
                    // The pulse angle goes from 0 to 117 over 12 frames, just short of a quarter
                    // turn. The ring therefore grows towards maxSize and then restarts.
                    int ringWidth = sinLookup((pulse << 7) / 12, maxSize);
                    // The ring is 7/8 as tall as it is wide.
                    int ringHeight = ringWidth * 7 / 8;
                    int ringX = screenX - ringWidth / 2;
                    int ringY = screenY - ringHeight / 2;
                    drawEllipse(screen, ringX, ringY, ringWidth, ringHeight, 0, 360, 0);
                    // Four copies offset by one pixel make the outline thicker.
                    drawEllipse(screen, ringX - 1, ringY, ringWidth, ringHeight, 0, 360, 0);
                    drawEllipse(screen, ringX + 1, ringY, ringWidth, ringHeight, 0, 360, 0);
                    drawEllipse(screen, ringX, ringY - 1, ringWidth, ringHeight, 0, 360, 0);
                    drawEllipse(screen, ringX, ringY + 1, ringWidth, ringHeight, 0, 360, 0);
                }
            }
        }
        screen = screenGraphics;
        // Thrown item: in flight for 8 frames, then it lands and hits the units in range
        int thrower;
        // A throwStartFrame of -1 means no throw is in progress.
        if (throwTick != -1 && (thrower = playerUnit) != -128) {
            int startX = posX[thrower] + (unitStepX[thrower] << 2);
            int startY = posY[thrower] + (unitStepY[thrower] << 2) + throwOffsetY;
            int elapsed;
            if ((elapsed = tick - throwTick) < 8) {
                // The arc spans most of a half turn over the 8 flight frames. At elapsed 4 the
                // angle is 128, a quarter turn, which is the peak of the upward lift.
                int arc = -sinLookup((elapsed << 8) / 8, 49152);
                int flightX = easeOut(startX, throwTargetX, elapsed, 8);
                int flightY = arc + easeOut(startY, throwTargetY, elapsed, 8);
                int dotX = scaleDown(flightX) - left;
                int dotY = scaleDown(flightY) - top - 12;
                screen.setColor(0);
                fillRectPositive(screen, dotX - 1, dotY - 1, 3, 3);
            } else {
                int targetX = throwTargetX;
                int targetY = throwTargetY;
                shakeX = playerFacingX / 4;
                shakeY = playerFacingY / 4;
                addEffect((byte) 0, targetX, targetY, 0, Stopwatch.nextRandom());
                musicStopped = false;
                int hitX = throwTargetX;
                int hitY = throwTargetY;
                int blastMode = 0;
                // blastMode is fixed at 0 here, so the range is always 147456.
                int range = blastMode == 0 ? 147456 : 344064;
                int unit = 16;
                while (--unit >= 0) {
                    byte targetGroup = unitGroup[unit];
                    // Only units in state -1 are hit, and never those of the player's type or
                    // those carrying unit flag 8.
                    if (unitState[unit] == -1 && targetGroup != playerGroup && !hasHistoryFlag(unit, 8)
                            && withinRadius(hitX, hitY, posX[unit], posY[unit], range)) {
                        // A kind-3 unit survives its first blast: that blast only sets type flag
                        // 16384. Later blasts, which find the flag already set, go on to hit it.
                        if (groupType[targetGroup] == 3) {
                            if (!hasFlagBit(targetGroup, 16384) && blastMode != 2) {
                                setFlagBit(targetGroup, 16384, true, false);
                                continue;
                            }
                            hitUnit(unit, hitX, hitY, true);
                            continue;
                        }
                        hitUnit(unit, hitX, hitY, true);
                    }
                }
                updateAfterBlast();
            }
        }
        // Player's aim lines, direction arrows and health dots
        if (!isLevelOver()) {
            int player = playerUnit;
            int playerX = posX[player];
            int playerY = posY[player];
            screen = screenGraphics;
            int aimX = scaleDown(playerX) - left;
            int aimY = scaleDown(playerY) - top - 12;
            boolean steady = hasHistoryFlag(player, 1);
            int facing = heading[player];
            // The two aim lines are spread 42 apart when flag 1 is set and 85 apart otherwise,
            // centred on the heading.
            int spread = steady ? 42 : 85;
            drawAimLine(screen, aimX, aimY, steady, 72, facing - spread / 2);
            drawAimLine(screen, aimX, aimY, steady, 72, facing + spread / 2);
            // One of the three arrows lights at a time, moving every 4 frames.
            int litArrow = tick / 4 % 3;
            computeAimOrigin(facing, 72, aimX, aimY);
            int dx = cosLookup(facing, 72);
            int dy = sinLookup(facing, 72);
            int arrow = 3;
            while (--arrow >= 0) {
                // The arrows sit at 1/16, 3/16 and 5/16 of the 72-unit direction vector past the
                // aim origin.
                int distance = (arrow << 1) + 1;
                drawFrameAt(screen, litArrow == arrow ? 10 : 9, aimOriginX + distance * dx / 16,
                        aimOriginY + distance * dy / 16, (facing + 16 + 128 << 4) / 512);
            }
            int currentHealth = squadHealth;
            // maxHealth must not be zero. Below 72 percent there is one dot per 18 percent, plus
            // one; for example, 30 percent gives 30 / 18 + 1 = 2 dots. At 0 health no dots are
            // shown.
            int percent = currentHealth * 100 / squadHealthMax;
            int healthStep;
            if (percent >= 72) {
                healthStep = 5;
            } else {
                healthStep = percent / 18 + 1;
            }
            if (healthStep == 1 && currentHealth == 0) {
                healthStep = 0;
            }
            // healthLevel remembers the last dot count. damageCounter drops by one only when the
            // count falls, and never below zero.
            if (healthStep < lastHealthDots) {
                lastHealthDots = healthStep;
                if (alignment > 0) {
                    alignment--;
                }
            } else if (healthStep > lastHealthDots) {
                lastHealthDots = healthStep;
            }
            int dotColor;
            int dotSize;
            // At 3 dots or fewer, the dots grow and blink every two frames.
            if (healthStep > 3) {
                dotColor = 65535;
                dotSize = 2;
            } else {
                dotColor = (tick / 2 & 1) == 0 ? 16733525 : 16768477;
                dotSize = 3;
            }
            int dot = healthStep;
            while (--dot >= 0) {
                // The dots are centred opposite the heading (plus 256, a half turn) and spaced 15
                // apart. The added 512 keeps the value non-negative before % 512. With 3 dots and
                // a heading of 0, the angles are 241, 256 and 271.
                int angle = (facing + 512 + 256 + dot * 15 - (healthStep - 1) * 15 / 2) % 512;
                int offsetDotX = cosLookup(angle, 72);
                int offsetDotY = sinLookup(angle, 72);
                int dotX = aimX + offsetDotX;
                int dotY = aimY + offsetDotY;
                // A darker copy one pixel down and right is drawn first, so the dot shows over any
                // background.
                screen.setColor(-1437248171);
                fillCircle(screen, dotX + 1, dotY + 1, dotSize, dotSize);
                screen.setColor(dotColor);
                fillCircle(screen, dotX, dotY, dotSize, dotSize);
            }
        }
        screen = screenGraphics;
        int effectTime = tick * 70;
        for (int effect = 0; effect < 16; effect++) {
            if (effectKinds[effect] != -1) {
                // Shift binds looser than minus, so the whole time difference is scaled by 1024.
                // Dividing by the duration then gives progress in 1024ths. For example, 1400 time
                // units into a 2000-long effect gives 1400 * 1024 / 2000 = 716.
                int elapsed = effectTime - effectStartTime[effect] << 10;
                int duration;
                switch (effectKinds[effect]) {
                    case 0:
                        // For type 0, the top bits of effectData choose the short 900 or the long
                        // 3000 duration. The low 16 bits hold the step counter read below.
                        duration = effectData[effect] >> 30 == 1 ? 900 : 3000;
                        break;
                    case 1:
                        duration = 3000;
                        break;
                    case 2:
                        duration = 2000;
                        break;
                    case 3:
                        // Types 3, 4, 5 and 11 use a duration of -1. Their progress is then never
                        // at or above 1024 while elapsed is not negative, so this loop never ends
                        // them by age.
                        duration = -1;
                        break;
                    case 4:
                        duration = -1;
                        break;
                    case 5:
                        duration = -1;
                        break;
                    case 6:
                        duration = 2000;
                        break;
                    case 7:
                        duration = 1000;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        duration = 700;
                        break;
                    case 11:
                        duration = -1;
                        break;
                    default:
                        duration = 1000;
                        break;
                }
                // progress runs from 0 to 1024 over the effect's duration
                int progress;
                if ((progress = elapsed / duration) < 1024) {
                    int drawX = scaleDown(effectX[effect]) - left;
                    int drawY = scaleDown(effectY[effect]) - top;
                    switch (effectKinds[effect]) {
                        case 0:
                            {
                                randomState = effectSeed[effect];
                                short step = (short) effectData[effect];
                                for (int puff = 0; puff < 8; puff++) {
                                    int puffColor = blendColor(5592405, 3355443, nextRandom() & 0xff);
                                    int lifetime = 200 + (nextRandom() & 0x1ff);
                                    int fade;
                                    if ((fade = progress <= 0 ? 0 : progress >= lifetime ? 1024 : (progress << 10) / lifetime) < 1024) {
                                        // Masking with 0xfefefe before the shift halves each
                                        // colour channel without bits spilling into the channel
                                        // below. For example, 0x555555 becomes 0x2A2A2A.
                                        screen.setColor((puffColor & 0xfefefe) >> 1);
                                        int random = nextRandom();
                                        int radius = ((random >> 10) % 48 + 48) * progress >> 9;
                                        int lift;
                                        if ((lift = sinLookup(fade >> 1, 24)) < 0) {
                                            lift = -lift;
                                        }
                                        fillRectPositive(screen, drawX + sinLookup(random, radius), drawY + cosLookup(random, radius) - lift, 2, 2);
                                    } else {
                                        randomState++;
                                    }
                                    screen.setColor(puffColor);
                                    int size = (progress * (nextRandom() % 24) >> 10) + 12;
                                    fillCircle(screen, drawX - (size >> 1) + ((nextRandom() % 48 - 12) * (progress + 512) >> 10),
                                            drawY - (size >> 1) + ((progress * -36 >> 8) * ((nextRandom() & 0x7f) + 127) >> 8),
                                            size, size);
                                }
                                // Sprite 21 is shown only for steps 0 to 5.
                                if (step >= 0 && step < 6) {
                                    drawFrameAt(screen, 21, drawX, drawY, step);
                                }
                                if (currentScreenId == 22) {
                                    // The step advances only in state 22, so it holds still in
                                    // other states. Only the low 16 bits change.
                                    effectData[effect] = effectData[effect] & ~0xffff | (short) (step + 1) & 0xffff;
                                }
                                break;
                            }
                        case 1:
                            {
                                // The low bit of effectData selects the extra flash and the
                                // remaining bits hold the angle.
                                int angle = effectData[effect] >> 1;
                                boolean withFlash = (effectData[effect] & 1) == 1;
                                int start = effectSeed[effect];
                                int age = updateCount - start;
                                randomState = start + effect;
                                int dx = cosLookup(angle, progress * 24 >> 9);
                                int dy = sinLookup(angle, progress * 24 >> 9);
                                // Sprite 22 plays frames 0 to 3 over ages 0 to 7, and the flash
                                // plays frames 0 to 3 over ages 0 to 3.
                                if (age <= 7) {
                                    drawFrameAt(screen, 22, drawX + (dx << 1), drawY + (dy << 1), age >> 1);
                                    if (withFlash && age < 4) {
                                        drawFrameAt(screen, 23, drawX + dx, drawY + dy, age);
                                    }
                                }
                                break;
                            }
                        case 6:
                            {
                                randomState = effectSeed[effect] + effect;
                                for (int puff = 0; puff < 4; puff++) {
                                    int puffColor = blendColor(4473924, 8947848, nextRandom() & 0xff);
                                    screen.setColor(puffColor);
                                    int size = (progress * (nextRandom() % 24) >> 10) + 6;
                                    fillCircle(screen, drawX - (size >> 1) + ((nextRandom() % 48 - 12) * (progress + 512) >> 10),
                                            drawY - (size >> 1) + ((progress * -36 >> 8) * ((nextRandom() & 0x7f) + 127) >> 8),
                                            size, size);
                                }
                                break;
                            }
                        case 8:
                            drawSparkle(drawX, drawY, progress, 866844671);
                            break;
                        case 9:
                        case 10:
                            drawSparkle(drawX, drawY, progress, 872393216);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (effectKinds[effect]) {
                        case 3:
                        case 11:
                            // When types 3 and 11 end, bit 0x80 is cleared on the tile that
                            // effectData indexes.
                            displayTileMap[effectData[effect]] &= 0x7f;
                            break;
                        default:
                            break;
                    }
                    // Setting the type to -1 frees the slot for reuse.
                    effectKinds[effect] = -1;
                }
            }
        }
        // The world clip ends here, and the HUD parts below draw outside the view.
        popDrawState();
        // Each HUD part is redrawn only while its dirty flag is set. The flag is cleared
        // afterwards, so each part is redrawn once per change.
        if (grenadePanelDirty) {
            screenGraphics.setColor(0);
            int boxWidth = max(13, 0);
            int boxHeight = max(15, 0);
            fillRectPositive(screenGraphics, Layout.layoutSlot87 + Layout.layoutSlot89 / 2 - boxWidth / 2,
                    Layout.layoutSlot88 + Layout.layoutSlot90 / 2 - boxHeight / 2, boxWidth << 1, boxHeight + 2);
            pushPackedPanel(Layout.layoutRect07, 0, 0);
            fillScreen(0);
            popDrawState();
            drawFrame(screenGraphics, 11, Layout.layoutSlot87 + Layout.layoutSlot89 / 2, Layout.layoutSlot88 + Layout.layoutSlot90 / 2);
            drawStringAt(1, grenadeText, Layout.layoutSlot63, Layout.layoutSlot64 + Layout.layoutSlot66 / 2, 6);
            grenadePanelDirty = false;
        }
        if (itemsPanelDirty) {
            pushPackedPanel(Layout.layoutRect06, 0, 0);
            fillScreen(0);
            popDrawState();
            Graphics buttonGraphics = screenGraphics;
            drawFrame(buttonGraphics, 60, Layout.layoutSlot110 + Layout.layoutSlot112 / 2, Layout.layoutSlot111 + Layout.layoutSlot113 / 2 - 1);
            screenGraphics.setColor(0);
            fillRectPositive(buttonGraphics, Layout.layoutSlot78 + 5 - 4, Layout.layoutSlot64, 5, Layout.layoutSlot66);
            drawStringAt(1, collectedItemsText, Layout.layoutSlot78 + 5, Layout.layoutSlot64 + Layout.layoutSlot66 / 2, 6);
            itemsPanelDirty = false;
        }
        if (scorePanelDirty) {
            pushPackedPanel(Layout.layoutRect15, 0, 0);
            fillScreen(0);
            popDrawState();
            // The x position is the counter's right edge.
            drawTextRun(1, screenGraphics, scoreDigits, 0, 6, Layout.layoutSlot135 + Layout.layoutSlot137, Layout.layoutSlot64 + Layout.layoutSlot66 / 2, 10);
            scorePanelDirty = false;
        }
        if (debugInfoMode) {
            pushPackedPanel(viewRect, 0, 0);
            int mission = decodeIndexA(currentLevel);
            byte firstLevel = missionFirstLevels[mission];
            // The level number within the mission is counted from that mission's first level.
            drawAlignedString(1, new StringBuffer().append("Mission: ").append(mission).append("(").append(currentLevel - firstLevel).append(")  Level: ")
                    .append(currentLevel).toString(), 33);
            popDrawState();
        }
    }

    /**
     * True when the board no longer fits the loaded map and the view, for example after a level
     * of another size was loaded. updateLayout sizes the board by the same rule.
     */
    private static boolean isLayoutChanged() {
        return boardWidthPx != min(mapWidth * 24, viewWidth) || boardHeightPx != min(mapHeight * 24, viewHeight);
    }

    /**
     * True once completeLevel or failLevel has stopped the level. Only the closing sequence runs
     * then, so the player's aim and the squad markers are no longer drawn; the player unit may
     * already be gone (-128).
     */
    private static boolean isLevelOver() {
        return levelOver;
    }

    /**
     * The grenade has landed and its blast is applied, so the throw ends: the throw tick goes
     * back to -1, which lets the next grenade leave, and the throw is marked done.
     */
    private static void updateAfterBlast() {
        throwTick = -1;
        throwDone = true;
    }

    /**
     * One edge of the view cone: a line len pixels long from (x, y) along angle. A black copy one
     * pixel lower is drawn first so the line shows over any background. The narrow cone of a
     * moving player (steady) is drawn in the bright colour of the health dots.
     */
    private static void drawAimLine(Graphics g, int x, int y, boolean steady, int len, int angle) {
        int endX = x + cosLookup(angle, len);
        int endY = y + sinLookup(angle, len);
        g.setColor(0);
        drawLineSegment(g, x, y + 1, endX, endY + 1);
        g.setColor(steady ? 65535 : 39423);
        drawLineSegment(g, x, y, endX, endY);
    }

    /**
     * The aim origin is the point len pixels from (x, y) along angle, where the aim lines end. It
     * is kept in aimOriginX/aimOriginY (aimOriginX/aimOriginY), and the direction arrows are drawn
     * past it.
     */
    private static void computeAimOrigin(int angle, int len, int x, int y) {
        aimOriginX = x + cosLookup(angle, len);
        aimOriginY = y + sinLookup(angle, len);
    }
}
