package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is held in static fields, so there is one game per VM.
 */
public class AppTHQswcw extends MIDlet implements Runnable {
    static int frameDelay = 70;
    private static AppTHQswcw instance;
    private static int gameState;
    private static Graphics gfx;
    private static int screenWidth;
    private static int screenHeight;
    private static int currentScreen;
    private static int keyPressed;
    private static boolean[] optionFlags = {false, true, false};
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] optionValues = {0, 1, 0};
    private static int[] loadCounters;
    private static byte[] resourceData;
    private static int pendingKey;
    private static int keyCode;
    private static boolean paused;
    private static boolean running;
    private static int menuIndex;
    private static int menuCount;
    private static byte[][] stringTables;
    private static int selection;
    private static long lastTime;
    private static int timer;
    private static int textOffset;
    private static byte[][] spriteData;
    private static int scrollY;
    private static final Effect[] effects;
    private static short[] tileMap;
    private static int cursorIndex;
    private static int itemCount;
    private static int itemIndex;
    private static int dialogIndex;
    private static int selectedLevel;
    private static int frameIndex;
    private static int pendingScreen;
    private static int messageIndex;
    private static int tick;
    private static volatile int threadState;
    private static final Stopwatch stopwatch;
    private static int gameMode;
    private static int nextState;
    private static int[] textWidths;
    private static int pageIndex;
    private static int pageCount;
    private static int rowCount;
    private static boolean redrawPending;
    private static boolean loading;
    private static boolean exiting;
    private static boolean showFps;
    private static int markerX;
    private static int markerY;
    private static int mapWidth;
    private static int mapHeight;
    private static Image backgroundImage;
    private static boolean soundLoaded;
    private static byte[] mapCells;
    private static StringBuffer textBuffer;
    private static int dialogState;
    private static int dialogTimer;
    private static boolean transitionDone;
    private static boolean showHint;
    private static byte sectionCount;
    private static byte groupCount;
    private static byte levelCount;
    private static byte[] sectionData;
    private static byte[] groupSizes;
    private static byte[] levelTypes;
    private static byte[] levelFlags;
    private static int[] levelValues;
    private static int playerUnit;
    private static int playerSlot;
    private static int unitCounter;
    private static byte[] unitStates;
    private static byte[] unitSlots;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitPaths;
    private static int[] slotHealth;
    private static int[] slotOffsetX;
    private static int[] slotOffsetY;
    private static byte[] pickupStates;
    private static int[] pickupTimers;
    private static int[] objectX;
    private static int[] objectY;
    private static int playerOffsetX;
    private static int playerOffsetY;
    private static int shotCount;
    private static int ammoCount;
    private static int[] weaponValues;
    private static int playerHealth;
    private static int energyLevel;
    private static int damageTaken;
    private static boolean eventTriggered;
    private static boolean eventDone;
    private static int targetIndex;
    private static int energyDisplay;
    private static int scoreValue;
    private static int bonusValue;
    private static int pickupTotal;
    private static boolean spawnEnemies;
    private static byte[] messageQueue;
    private static boolean levelFailed;
    private static int hintIndex;
    private static int lastTile;
    private static int elapsedSeconds;
    private static int elapsedFrames;
    private static int selectedUnit;
    private static int activeWeapon;
    private static int lockedTarget;
    private static int[] levelResults;
    private static int killCount;
    private static int escortY;
    private static int escortX;
    private static int escortState;
    private static int comboCount;
    private static int popupIndex;
    private static int levelTime;
    private static int currentLevel;
    private static int levelPhase;
    private static boolean objectiveDone;
    private static int tutorialStep;
    private static boolean missionComplete;
    private static boolean gameOver;
    private static int scrollTarget;
    private static int scrollStartTime;
    private static int scrollDuration;
    private static int scrollPosition;
    private static int starOffset;
    private static int frameCounter;
    private static boolean headerDirty;
    private static boolean bodyDirty;
    private static boolean footerDirty;
    private static byte[] nodeOrder;
    private static int pendingLoadSteps;
    private static int transitionTarget;
    private static boolean fadeStarting;
    private static boolean fadeInPending;
    private static boolean levelsLoaded;

    /**
     * This marks the header, body and footer for redraw together.
     */
    private static void invalidateAll() {
        headerDirty = true;
        bodyDirty = true;
        footerDirty = true;
    }

    private static void refreshPanel(int mode, int value, int limit) {
        drawPanel(value, limit);
        // The frame is drawn only when value exceeds limit.
        if (value > limit) {
            drawFrame(Layout.panelLeft, Layout.panelTop, Layout.panelRight, 0, 0, true, true, 1);
        }
        repaint(true);
    }

    private static void drawPanel(int value, int limit) {
        beginDraw();
        drawPanelContent(value, limit, true);
        endDraw();
    }

    private static void drawTitleBackground(boolean animate, boolean redrawAll) {
        if (prepareBackground()) {
            drawBackdrop(true, animate, false);
            boolean scrolling = gameMode == 1;
            int target = scrolling ? currentScrollTarget() : scrollPosition;
            int offset = 0 * (scrolling ? scrollTarget : scrollPosition);
            // While the scroll target is still moving, a repaint is requested every frame until it
            // settles.
            if (scrolling && scrollTarget != target) {
                offset = interpolate(offset, target * 0, stopwatch.elapsed() - scrollStartTime, scrollDuration);
                repaint(true);
            }
            int starShift = starOffset;
            int nearOffset = offset << 2;
            int nearShift = starShift * 0 << 2;
            int frame = frameCounter;
            // bandHeight is half of the free height between the title and the footer. The stars
            // bob inside the lower half of that space.
            int bandHeight = Layout.canvasHeight - Layout.footerHeight - Layout.titleTop - Layout.titleHeight >> 1;
            int bandTop = Layout.titleTop + Layout.titleHeight + bandHeight;
            // two star layers drifting at different speeds
            drawStarLayer(3, 3, 63, nearOffset + frame / 2 % (nearShift + Layout.canvasWidth + 63) - 31 - nearShift,
                    bandTop + pingPong(tick / 5 + 123123, bandHeight - 63));
            int farOffset = nearOffset << 1;
            int farShift = nearShift << 1;
            drawStarLayer(5, 4, 95, farOffset + ((frame << 1) + 3123) % (farShift + Layout.canvasWidth + 190) - 95 - farShift,
                    bandTop + pingPong(tick / 30 + 666, bandHeight - 25));
            repaint(true);
            drawLogo(gfx, 2, screenWidth - 56 - 14, 49);
            if (showHint) {
                pushStyle(Layout.hintFont, 0, 0);
                drawTextLine(1, getText(124), 3);
                popStyle();
            }
        }
        if (showHint) {
            fontHeight(1);
        }
        // endDraw is paired with the same prepareBackground check as the drawing above it.
        if (prepareBackground()) {
            endDraw();
        }
    }

    private static void advanceFrame() {
        if (!isPaused()) {
            // frameCounter stops while paused, and so do the node pulse and the star drift driven
            // by it.
            frameCounter++;
        }
    }

    private static void drawLevelMap(boolean full) {
        int selected = selectedLevel;
        int mapBottom = Layout.headerHeight + Layout.mapHeight;
        int centerX = screenWidth / 2;
        int centerY = mapBottom * 5 / 12;
        int areaWidth = Layout.mapWidth;
        int areaHeight = Layout.mapHeight;
        gfx.setColor(2236463);
        fillRect(gfx, 0, 0, Layout.canvasWidth, mapBottom + 1);
        // fixed seed so the star field looks the same every frame
        Stopwatch.random.setSeed(100L);
        int star = 120;
        while (--star >= 0) {
            int brightness = randomInt(100);
            // (100 - brightness) / 100 is 1 only when brightness is 0. Adding mapWidth before the
            // modulo keeps starX in 0..mapWidth-1.
            int starX = (Layout.mapWidth + randomInt(Layout.mapWidth) + (100 - brightness) / 100) % Layout.mapWidth;
            int starY = randomInt(mapBottom);
            int color;
            // Some dim stars get a plus shape. Odd-numbered ones stop there, and even ones also
            // get a pale centre pixel.
            if (brightness < 50 && star % 7 == 0) {
                gfx.setColor(3819971);
                fillRect(gfx, starX - 1, starY, 3, 1);
                fillRect(gfx, starX, starY - 1, 1, 3);
                if ((star & 1) != 0) {
                    continue;
                }
                color = 11184810;
            } else {
                color = brightness < 50 ? 3819971 : brightness < 70 ? 1974605 : 789793;
            }
            gfx.setColor(color);
            fillRect(gfx, starX, starY, 1, 1);
        }
        drawGroupNodes(0, centerX, centerY, areaWidth, areaHeight, selected);
        drawGroupNodes(1, centerX, centerY, areaWidth, areaHeight, selected);
        drawGroupNodes(2, centerX, centerY, areaWidth, areaHeight, selected);
        // The selected node is drawn last so it sits on top of the others. This call also sets
        // markerX and markerY, which the connector and brackets below read, so it must stay after
        // the three group calls.
        drawLevelNode(selected, 9, areaWidth, areaHeight, levelNodeColor(selected));
        int textY = mapBottom;
        int level = selected;
        int nodeX = markerX;
        int nodeY = markerY;
        // The highlight cycles with tick % 4, so it repeats every four ticks.
        int highlight = blendColor(16768307, 16777130, pingPong(256 * (tick % 4) / 3, 255));
        int shadow = 2236962;
        int labelWidth = textWidth(1, getText(level + 132));
        int lineY = textY - fontHeight(1) * 3 / 4 + 1;
        // the connector runs from the selected node to the side of the level name
        if (nodeX < screenWidth / 2 - 1) {
            int lineEnd = screenWidth / 2 - labelWidth / 2 - 6;
            // Shadow passes offset by one pixel in each direction, with the highlight drawn over
            // them, give the line a one-pixel dark outline.
            int bendX = lineEnd - (screenWidth - labelWidth) / 6;
            gfx.setColor(shadow);
            drawLeftConnector(nodeX - 1, nodeY, lineEnd, bendX - 1, lineY);
            drawLeftConnector(nodeX + 1, nodeY, lineEnd, bendX + 1, lineY);
            drawLeftConnector(nodeX, nodeY - 1, lineEnd, bendX, lineY - 1);
            drawLeftConnector(nodeX, nodeY + 1, lineEnd, bendX, lineY + 1);
            gfx.setColor(highlight);
            drawLeftConnector(nodeX, nodeY, lineEnd, bendX, lineY);
        } else {
            int lineEnd = screenWidth / 2 + labelWidth / 2 + 6;
            int bendX = lineEnd + (screenWidth - labelWidth) / 6;
            gfx.setColor(shadow);
            drawRightConnector(nodeX - 1, nodeY, lineEnd, bendX - 1, lineY);
            drawRightConnector(nodeX + 1, nodeY, lineEnd, bendX + 1, lineY);
            drawRightConnector(nodeX, nodeY - 1, lineEnd, bendX, lineY - 1);
            drawRightConnector(nodeX, nodeY + 1, lineEnd, bendX, lineY + 1);
            gfx.setColor(highlight);
            drawRightConnector(nodeX, nodeY, lineEnd, bendX, lineY);
        }
        drawSelectionBrackets(nodeX - 1, nodeY, shadow);
        drawSelectionBrackets(nodeX + 1, nodeY, shadow);
        drawSelectionBrackets(nodeX, nodeY - 1, shadow);
        drawSelectionBrackets(nodeX, nodeY + 1, shadow);
        drawSelectionBrackets(nodeX, nodeY, highlight);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the name is centred and sits just
        // above the map bottom.
        drawTextAt(1, getText(level + 132), Layout.mapWidth / 2, textY - 8, 33);
    }

    private static void drawGroupNodes(int group, int centerX, int centerY, int width, int height, int selected) {
        if (nodeOrder == null) {
            // The order table is built on first use and kept for later frames.
            nodeOrder = new byte[15];
            nodeOrder[0] = 4;
            nodeOrder[1] = 8;
            nodeOrder[2] = 5;
            nodeOrder[3] = 1;
            nodeOrder[4] = 6;
            nodeOrder[5] = 14;
            nodeOrder[6] = 11;
            nodeOrder[7] = 7;
            nodeOrder[8] = 9;
            nodeOrder[9] = 12;
            nodeOrder[10] = 0;
            nodeOrder[11] = 13;
            nodeOrder[12] = 3;
            nodeOrder[13] = 10;
            nodeOrder[14] = 2;
        }
        int count = groupSizes[group];
        while (--count >= 0) {
            // global level index: position in group plus sizes of the groups before it
            int level = count;
            for (int previous = group - 1; previous >= 0; previous--) {
                level += groupSizes[previous];
            }
            if (level != selected) {
                drawLevelNode(level, 9, width, height, levelNodeColor(level));
            }
        }
    }

    private static void drawRightConnector(int nodeX, int nodeY, int lineEnd, int bendX, int lineY) {
        drawLine(gfx, lineEnd, lineY, bendX, lineY);
        drawLine(gfx, bendX, lineY, nodeX + 7 + 1, nodeY + 7 + 1);
    }

    private static void drawLeftConnector(int nodeX, int nodeY, int lineEnd, int bendX, int lineY) {
        drawLine(gfx, bendX, lineY, lineEnd, lineY);
        drawLine(gfx, bendX, lineY, nodeX - 7, nodeY + 7 + 1);
    }

    private static void drawSelectionBrackets(int x, int y, int color) {
        gfx.setColor(color);
        // These draw four L-shaped corners spanning x-7..x+8 and y-7..y+8, with the middle of each
        // side left open. They enclose the 11x11 node block drawn at x-5..x+5.
        drawVLine(gfx, x - 7, y - 7, y - 2);
        drawHLine(gfx, x - 7, y - 7, x - 2);
        drawVLine(gfx, x + 7 + 1, y - 7, y - 2);
        drawHLine(gfx, x + 3, y - 7, x + 7 + 1);
        drawVLine(gfx, x - 7, y + 2, y + 7 + 1);
        drawHLine(gfx, x - 7, y + 7 + 1, x - 2);
        drawVLine(gfx, x + 7 + 1, y + 2, y + 7 + 1);
        drawHLine(gfx, x + 3, y + 7 + 1, x + 7 + 1);
    }

    private static int levelNodeColor(int level) {
        boolean locked = isLevelLocked(level);
        boolean completed = isLevelCompleted(level);
        int color = locked ? 11184810 : completed ? 3364351 : 3407667;
        if (!locked && !completed) {
            // The brightness steps through 170, 198, 226 and 255 as (level + frameCounter) % 4
            // goes from 0 to 3. Adding the level puts neighbouring nodes out of step.
            return blendColor(0, color, 170 + 85 * ((level + frameCounter) % 4) / 3);
        }
        return color;
    }

    private static final void drawLevelNode(int level, int size, int width, int height, int color) {
        // seeded per level so each node keeps its jittered position
        Stopwatch.random.setSeed((level << 3) + 33388);
        // nodeOrder maps a level to a cell of a 4x4 grid; only 15 cells are listed, so only levels
        // 0..14 can be drawn. Cell 14 (row 3, column 2) is moved to column 3, so level 5 shows in
        // the corner cell; cell 15 is never listed, so nothing collides there.
        int row = nodeOrder[level] / 4;
        int column = nodeOrder[level] % 4;
        if (row == 3 && column == 2) {
            column++;
        }
        int x = 11 + column * (width - 4) / 4 + randomInt((width - 15) / 4 - 18);
        int y = 11 + row * (height - 48) / 4 + randomInt((height - 5) / 4 - 18);
        gfx.setColor(0);
        fillBlock(gfx, x - 5, y - 5, 11, 11);
        gfx.setColor(color);
        fillBlock(gfx, x - 4, y - 4, 9, 9);
        markerX = x;
        markerY = y;
    }

    // Runs the lowest pending load step; returns true once no steps remain.
    private boolean processLoadStep() {
        int bit = 0;
        while (bit < 32) {
            int step = 1 << bit;
            boolean pending = (pendingLoadSteps & step) != 0;
            if (pending) {
                pendingLoadSteps &= ~step;
                loadCounters[1]++;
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
                        loadResource("/levels", 0, false);
                        int offset = 0;
                        // The header is three signed bytes: group count, level count and section
                        // count. Each must be 0..127 for the arrays below to be sized from it.
                        // After the header come the section bytes, the group sizes, the level
                        // types and the level flags. Last come the level values at 4 bytes each.
                        // For example, 3 groups and 15 levels take 3 + sections + 3 + 15 + 15 + 60
                        // bytes.
                        groupCount = resourceData[offset++];
                        levelCount = resourceData[offset++];
                        sectionCount = resourceData[offset++];
                        sectionData = new byte[sectionCount];
                        for (int index = 0; index < sectionCount; index++) {
                            sectionData[index] = resourceData[offset++];
                        }
                        groupSizes = new byte[groupCount];
                        for (int index = 0; index < groupCount; index++) {
                            groupSizes[index] = resourceData[offset++];
                        }
                        levelTypes = new byte[levelCount];
                        for (int index = 0; index < levelCount; index++) {
                            levelTypes[index] = resourceData[offset++];
                        }
                        levelFlags = new byte[levelCount];
                        for (int index = 0; index < levelCount; index++) {
                            levelFlags[index] = resourceData[offset++];
                        }
                        levelValues = new int[levelCount];
                        for (int index = 0; index < levelCount; index++) {
                            levelValues[index] = readInt(resourceData, offset);
                            offset += 4;
                        }
                        levelResults = new int[levelCount];
                    }
                    break;
                case 2:
                    unloadPack("gd");
                    break;
                case 4:
                    loadPack("gd");
                    break;
                case 8:
                    unloadPack("swcwgf");
                    break;
                case 16:
                    releaseCache();
                    break;
                case 32:
                    loadPack("swcwgf");
                    break;
                case 64:
                    {
                        levelTime = 0;
                        shotCount = 0;
                        lastTile = -1;
                        gameOver = false;
                        resetLevelState();
                        // The map must be loaded before either scan, since both scans read
                        // mapCells, mapWidth and mapHeight. The first scan places the player and
                        // counts pickups. The second scan places enemies and pickups.
                        loadLevel(currentLevel);
                        setupLevel(true);
                        initUnits();
                        initEffects();
                        activeWeapon = -1;
                        selectWeapon(0);
                        lockedTarget = -1;
                        pickupTotal = 0;
                        int cell = mapWidth * mapHeight;
                        while (--cell >= 0) {
                            byte tile;
                            if ((tile = mapCells[cell]) == 42) {
                                pickupTotal++;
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
                                int angle = angleTo(targetX - worldX, targetY - worldY);
                                int spawnY = row * 49152;
                                int spawnX = column * 49152;
                                byte variant = unitVariant((byte) 0, (byte) 3);
                                byte spawned;
                                byte unit;
                                if ((spawned = (byte) spawnUnit((byte) 0, (byte) -3, (byte) -2, spawnX, spawnY, (byte) 0, angle)) != -1) {
                                    // If placement fails, the spawned unit is removed and freed
                                    // again. playerUnit and playerSlot are then left at their
                                    // earlier values, and so are the health and camera position
                                    // read from playerSlot below.
                                    if (!placeUnit((byte) 0, variant, spawnX, spawnY, spawned)) {
                                        removeUnit(spawned);
                                        freeUnit(spawned);
                                        unit = -1;
                                    } else {
                                        unitStates[spawned] = 0;
                                        unit = spawned;
                                    }
                                } else {
                                    unit = spawned;
                                }
                                if (unit != -1) {
                                    byte slot = unitSlots[unit];
                                    playerUnit = unit;
                                    playerSlot = slot;
                                    playerOffsetX = slotOffsetX[slot];
                                    playerOffsetY = slotOffsetY[slot];
                                }
                            }
                        }
                        unitCounter = 0;
                        int remaining = mapWidth * mapHeight;
                        while (--remaining >= 0) {
                            int row = remaining / mapWidth;
                            int column = remaining % mapWidth;
                            int worldX = tileCenter(column);
                            int worldY = tileCenter(row);
                            byte tile;
                            if ((tile = mapCells[remaining]) >= 31 && tile <= 34 || tile == 43) {
                                // Tile 43 spawns like kind 31 but also gets unit flag 128. Kinds
                                // 31..34 map to factions 1..4, and only kind 31 uses variant seed
                                // 6.
                                byte kind = tile == 43 ? (byte) 31 : tile;
                                if (spawnEnemies) {
                                    int variantSeed = kind == 31 ? 6 : 1;
                                    byte faction = (byte) (kind - 31 + 1);
                                    byte spawned;
                                    if ((spawned = (byte) spawnUnit(faction, (byte) 1, (byte) -2, column * 49152, row * 49152,
                                            unitVariant(faction, (byte) variantSeed), 0)) != -1) {
                                        if (tile == 43) {
                                            setUnitFlag(spawned, 128, true, false);
                                        }
                                        int path;
                                        if ((path = findPath(1, false, false, unitX[spawned], unitY[spawned])) != -1) {
                                            unitPaths[spawned] = path;
                                            setUnitFlag(spawned, 4, true, false);
                                        }
                                    }
                                }
                                continue;
                            }
                            if (tile == 42) {
                                addMarker(worldX, worldY, (byte) 3);
                                // look for a free pickup slot, -128 marks an empty one
                                int slot = 7;
                                int freeSlot;
                                while (true) {
                                    if (slot < 0) {
                                        freeSlot = -1;
                                        break;
                                    }
                                    if (pickupStates[slot] == -128) {
                                        freeSlot = slot;
                                        break;
                                    }
                                    slot--;
                                }
                                if (freeSlot != -1) {
                                    // Pickup positions share objectX and objectY with the units
                                    // and start at index 16.
                                    objectX[freeSlot + 16] = worldX;
                                    objectY[freeSlot + 16] = worldY;
                                    pickupStates[freeSlot] = 3;
                                    pickupTimers[freeSlot] = -1;
                                }
                            }
                        }
                        damageTaken = 0;
                        playerHealth = slotHealth[playerSlot];
                        eventTriggered = false;
                        eventDone = false;
                        selectedUnit = -1;
                        clearSelection();
                        popupIndex = -1;
                        resetCounter(0);
                        resetCounter(3);
                        targetIndex = -1;
                        missionComplete = false;
                        dialogState = -1;
                        dialogTimer = 0;
                        for (int slot = 0; slot < 16; slot++) {
                            messageQueue[slot] = -1;
                        }
                        // Phases 1 and 2 both start the level in phase 0; any other value from
                        // levelPhaseOf is kept.
                        if ((levelPhase = levelPhaseOf(currentLevel)) == 2) {
                            levelPhase = 0;
                        } else if (levelPhase == 1) {
                            levelPhase = 0;
                        }
                        energyDisplay = 512;
                        energyLevel = 512;
                        int startX = objectX[playerSlot];
                        int startY = objectY[playerSlot];
                        centerCamera(startX + (playerOffsetX << 2), startY + (playerOffsetY << 2), true);
                        elapsedSeconds = 0;
                        elapsedFrames = 0;
                        levelFailed = false;
                        objectiveDone = false;
                        scoreValue = 0;
                        bonusValue = 0;
                        setScore(0);
                        hintIndex = -1;
                        if (currentLevel == 0) {
                            tutorialStep = 108;
                        } else {
                            tutorialStep = -1;
                        }
                        ammoCount = 6;
                        weaponValues[0] = 8;
                        weaponValues[1] = 64;
                        weaponValues[2] = 104;
                        weaponValues[3] = 32;
                        killCount = 0;
                        if (hasEscort(currentLevel)) {
                            int dataOffset = escortDataOffset(currentLevel);
                            escortState = 1;
                            // The signed byte plus 128 gives 0..255, and that is scaled by 100. A
                            // stored byte of -28 gives 10000.
                            escortX = (readTableByte(8, dataOffset + 0, 0) + 128) * 100;
                            escortY = (readTableByte(8, dataOffset + 0, 1) + 128) * 100;
                        }
                        resetHud();
                        comboCount = 0;
                        break;
                    }
                case 128:
                    releaseCache();
                    freeSounds();
                    unloadPack("swcwgf");
                    unloadPack("gd");
                    break;
                case 256:
                    // This is the one step that needs the instance; it runs the screen change
                    // queued in pendingScreen.
                    this.changeScreen(pendingScreen);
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
        // Without animation, or after the first transition has finished, no one-second wait and no
        // screen clear happen.
        boolean active = animate && !transitionDone;
        if (fadeStarting) {
            if (active) {
                startTimer(1000);
            }
            fadeStarting = false;
        }
        // The first call starts a 1000 ms timer. Until it runs out, each call returns early,
        // before transitionTarget is set.
        if (active && elapsedTime() < 1000) {
            return;
        }
        if (fadeInPending) {
            if (active) {
                clearScreen();
                transitionDone = true;
            }
            fadeInPending = false;
        }
        transitionTarget = target;
        // When the transition finishes, the fade flags are re-armed so the next transition waits
        // and clears again, and the game moves to state 74.
        if (transitionFinished(state)) {
            transitionTarget = 0;
            fadeStarting = true;
            fadeInPending = true;
            resetInput();
            lastTime = 0L;
            nextState = 74;
        }
    }
}
