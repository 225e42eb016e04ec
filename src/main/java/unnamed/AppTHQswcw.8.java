package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    private static Display display;
    private static AppTHQswcw instance;
    private static int frameCount;
    private static Graphics graphics;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int[] screenFlags = new int[72];
    private static boolean soundOn;
    private static int[] channelState = {0, 1, 0};
    private static int[] channelVolume = {0, 1, 0};
    private static int[] channelTrack = {-1, -1, -1};
    private static int[] stringIndex = new int[129];
    private static int[] optionValues;
    private static int currentStamp;
    private static boolean suspended;
    private static long frameTime;
    private static boolean repaintPending;
    private static boolean keyHeld;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static boolean inputLocked;
    private static byte[][] levelBlocks;
    private static int blockCount;
    private static int blockIndex;
    private static byte[][] screenTables;
    private static int tableIndex;
    private static long elapsedTicks;
    private static byte[] soundData;
    private static byte[] musicData;
    private static int cameraX2;
    private static int cameraY3;
    private static int moveX;
    private static int moveY;
    private static byte[][] spriteData;
    private static byte[] fontData;
    private static int cameraX3;
    private static int ammo2;
    private static String hintText;
    private static char lastChar;
    private static int[] keyMap;
    private static int scoreValue;
    private static int levelNumber;
    private static int gridRows;
    private static int curMenu;
    private static int boardLeft;
    private static int unitCount;
    private static int ammo;
    private static Image[] images2;
    private static int turnCount;
    private static int playerSide;
    private static int enemySide;
    private static volatile boolean running;
    private static int[] backTargets;
    private static final GameClock clock;
    private static int mode;
    private static int cursorIndex;
    private static int[] entryStates;
    private static int[] backCommands;
    private static int cursorRow;
    private static int bestTime;
    private static int redrawCount;
    private static Piece activeMenu;
    private static int bgOffset;
    private static int bgSpeed;
    private static boolean isPaused;
    private static boolean bottomDone;
    private static boolean frameDrawn;
    private static boolean isVibrating;
    private static int[] pathSteps;
    private static Image backgroundImage;
    private static byte[] mapData;
    private static boolean tutorialDone;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static long viewRect;
    private static int scaledWidth;
    private static int scaledHeight;
    private static int tileCols;
    private static int tileRows;
    private static int tileAreaWidth;
    private static int tileAreaHeight;
    private static int hudScale;
    private static int zoomLevel;
    private static StringBuffer textBuffer;
    private static boolean debugMode2;
    private static boolean demoMode;
    private static boolean trackMode;
    private static byte lastAxis;
    private static byte flagMask;
    private static byte slotCount;
    private static byte[] focusData;
    private static byte[] missionCounts;
    private static int currentSlotIndex;
    private static byte[] itemFlags;
    private static int[] unitTypes;
    private static int[] unitStates;
    private static int[] posX;
    private static int[] posY;
    private static int endState;
    private static int[] cooldownTable;
    private static int clickTarget;
    private static int selectRange;
    private static int moveRange;
    static boolean debugMode;
    private static boolean hasKeyInput;
    private static boolean fastMode;
    static byte cheatLevel;
    private static boolean hasVibrate;
    private static int viewX2;
    private static int viewY;
    private static int lastCommand;
    private static byte colorIndex;
    private static int displayedValue;
    private static int[] enemyCounts;
    private static int rank;
    private static int rankHigh;
    private static int rankMid;
    private static int rankLow;
    private static int cmdIndex;
    private static boolean messageVisible;
    private static int bestScore;
    private static int nextScore;
    private static int bonusLevel;
    private static boolean finished2;
    private static int previousScore;
    private static int scoreIndex;
    private static int shakeStrength;
    private static boolean bossAlive;
    private static boolean bossEnraged;
    private static boolean bossVisible;
    private static String statusLabel;
    private static int zoomMin;
    private static int zoomMax;
    private static int pendingCommand;
    private static int labelChars;
    private static int originX;
    private static int cameraZoom;
    private static int cameraTilt;
    private static int cameraRoll;
    private static int savedSlot;
    private static int cameraFov;
    private static int cameraDistance;
    private static boolean cameraLocked;
    private static int cutsceneTime;
    private static int cutsceneFrame;
    private static boolean levelsLoaded;

    /**
     * Keeps pathSteps as back-links: pathSteps[s] is the screen that opened s, and 0 ends a chain.
     * With unlink set, the outgoing screen's link is cleared (a "go back" step). If the target
     * already has a link, it is already on the current path, so the links from the outgoing screen
     * back to it are cleared, cutting out the loop instead of growing it. Otherwise the outgoing
     * screen becomes the target's parent.
     */
    private static final void openScreen(int screen, boolean unlink) {
        int prev = mode;
        if (unlink) {
            pathSteps[prev] = 0;
        } else if (pathSteps[screen] != 0) {
            int node = prev;
            // Stops at 0 as well as at the target, so a broken chain cannot loop forever.
            while (node != screen && node != 0) {
                int next = pathSteps[node];
                pathSteps[node] = 0;
                node = next;
            }
        } else {
            pathSteps[screen] = prev;
        }

        AppTHQswcw.isVibrating = true;

        int packed;
        int kind;
        int value;
        int actionId;

        // Word 0 of the outgoing screen is read before mode changes. Bits 24-31 hold a one-shot
        // action, and bits 8-15 hold an action that runs every time the screen is left.
        int raw = readEntry(0, mode, 0);

        // isPaused records that the one-shot action has already run for this screen. It is reset
        // at the switch below, so the next screen gets its own one-shot.
        if (!isPaused) {
            runAction(raw >>> 24);
            isPaused = true;
        }
        runAction(raw >> 8 & 0xff);

        if (activeMenu != null) {
            Piece.closeAll();
        }

        activeMenu = null;
        bgOffset = 0;
        bgSpeed = 0;
        clearMoveTargets();
        AppTHQswcw.cameraX2 = 0;
        cameraY3 = 0;
        // The pathSteps link above was stored under the requested number, so opening 40 links 40,
        // while the screen actually shown is 52.
        mode = screen;
        if (screen == 40) {
            mode = 52;
        }
        isPaused = false;
        frameDrawn = false;
        bottomDone = false;

        // Bits 16-23 of the new screen's word 0 are its entry action. It runs after mode, camera
        // and flags are reset, so it sees the new screen.
        packed = readEntry(0, mode, 0) >> 16 & 0xff;
        runAction(packed);

        // The low byte of word 2 picks the screen content: 1 is a text piece, 2 is a slot range
        // kept in bgOffset/bgSpeed, and any other value adds nothing.
        kind = readEntry(0, mode, 2) & 0xff;

        if (kind == 1) {
            Piece piece = currentPiece();
            activeMenu = piece;
            // A nonzero value in bits 16-23 selects string value + 89. Zero means the text is
            // built per screen in the switch below, and screens not listed there get null text.
            value = readEntry(0, mode, 2) >> 16 & 0xff;
            String text = null;

            if (value == 0) {
                actionId = mode;
                AppTHQswcw midlet = instance;
                switch (actionId) {
                    case 4:
                        text = buildTitle();
                        break;
                    case 7:
                        text = midlet.buildTitle();
                        break;
                    case 18:
                        text = getString(curMenu + 109);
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
                        if (isBoundary(previousScore)) {
                            msgId2 = 13;
                            if (scoreIndex == 14 && !bossVisible) {
                                msgId2 = 14;
                            }
                        }
                        text = getString(msgId2);
                        break;
                    }
                    case 32:
                        text = statusLabel;
                        break;
                    case 33:
                        text = getString(28);
                        break;
                    case 35: {
                        int msgId = 10;
                        int enemyIdx;
                        if (isBoundary(previousScore)) {
                            enemyIdx = decodeIndexA(previousScore);
                            if (displayedValue == enemyCounts[enemyIdx]) {
                                msgId = 11;
                            }
                        }
                        text = buildMessage(msgId, formatNumber(displayedValue), null, null, null, null);
                        break;
                    }
                    case 41:
                        text = getString(pendingCommand);
                        break;
                    case 43:
                        text = buildMessage(21, formatNumber(selectRange), formatNumber(moveRange), null, null, null);
                        break;
                    case 48: {
                        // getAppProperty returns null when the descriptor lacks the attribute, so
                        // fixed fallback texts are used.
                        String name = ((MIDlet) instance).getAppProperty("MIDlet-Name");
                        if (name == null) name = "Star Wars - The Clone Wars";
                        String ver = ((MIDlet) instance).getAppProperty("MIDlet-Version");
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
            bgOffset = getSlotLimit();

            bgSpeed = getSlotValue();
            if (bgSpeed >= bgOffset) {
                bgSpeed = bgOffset - 1;
                setSlotValue(bgSpeed);
            }
        }

        computeBounds();
        clock.update();

        cursorRow = clock.getElapsed();
        // When the screen passes condition 66, bits 16-31 of word 1 set a deadline relative to
        // now. For example, now 1000 and 300 give bestTime 1300. A zero means no deadline, which
        // is stored as Integer.MAX_VALUE.
        if (checkCondition(findLevelEntry(66) & 0xff)) {
            int timeValue;
            timeValue = readEntry(0, mode, 1) >>> 16;
            if (timeValue > 0) {
                bestTime = cursorRow + timeValue;
            } else {
                bestTime = Integer.MAX_VALUE;
            }
        }

        // Cleared before the redraw, so the flag is set only while the switch is in progress.
        AppTHQswcw.isVibrating = false;
        // Requests a full redraw only when the screen number actually changed.
        requestRedraw(prev != screen);
    }

    /**
     * An entry state of -128 marks an entry that cannot be opened. Input bits are cleared only on
     * success.
     */
    private static final boolean tryOpen(int i) {
        if (entryStates[i] != -128) {
            openEntry(i);
            clearKeyBits();
            return true;
        }
        return false;
    }

    /**
     * -1 means no queued command. handleCommand resets it, so a queued command runs at most once.
     */
    private static boolean hasPending() {
        if (cursorIndex != -1) {
            return handleCommand(cursorIndex);
        }
        return false;
    }

    private static boolean handleCommand(int command) {
        // Cleared first, so a command that queues another one is not overwritten after it runs.
        cursorIndex = -1;

        // A command owned by the active menu goes to the menu and never reaches the level table.
        if (activeMenu != null && activeMenu.getCommand() == command) {
            activeMenu.confirm();
            clearSelection2();
            return true;
        }

        int prevMode = mode;
        // Layout: the low byte is the condition, bits 8-15 are the action, and the upper bits are
        // the result. The signed shift keeps negative results such as -1 to -4.
        int packed = findLevelEntry(command);

        if (!checkCondition(packed & 0xff)) {
            return false;
        }

        runAction(packed >> 8 & 0xff);

        // The result is applied only if the action left the screen unchanged. An action that
        // switched screens has already navigated, and applying the result as well would navigate
        // twice.
        if (prevMode == mode) {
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
                quitGame();
                flushInput();
                return;
            case 3:
                processInput(AppTHQswcw.currentStamp, 128, true);
                return;
            case 4:
                processInput(AppTHQswcw.currentStamp, 2, true);
                return;
            case 5:
                queueDefaultEvent();
                debugMode2 = true;
                return;
            case 6:
                quitGame();
                playMusic(1000);
                return;
            case 7:
                processInput(AppTHQswcw.currentStamp, 32, true);
                return;
            case 8:
                hasKeyInput = false;
                messageVisible = false;
                AppTHQswcw.bestScore = 0;
                nextScore = 0;
                curMenu = 0;
                return;
            case 9:
                return;
            case 10: {
                int value = AppTHQswcw.bestScore;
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
                processInput(0x80d | bits | idx, 64, true);
                return;
            }
            case 11:
                processInput(3073, 0, true);
                return;
            case 12:
                processInput(AppTHQswcw.currentStamp, 8, true);
                return;
            case 13:
                return;
            case 14: {
                int idx = curMenu;
                AppTHQswcw.bestScore = missionCounts[idx];
                return;
            }
            case 15: {
                resetCursor();

                addEntry(2 + bonusLevel, 70, 1000);
                return;
            }
            case 16: {
                loadLevel();
                if (hasVibrate) {
                    loadLevel();
                }
                return;
            }
            case 17: {
                finished2 = true;
                previousScore = AppTHQswcw.bestScore;
                scoreIndex = decodeIndexA(previousScore);
                messageVisible = true;
                shakeStrength = 0;

                if (isBoundary(previousScore)) {
                    int idx = scoreIndex;
                    int cur = enemyCounts[idx];
                    if (displayedValue > cur) {
                        enemyCounts[idx] = displayedValue;
                    }

                    // Bitmask of the slots visible before the score update, one bit per slot, so
                    // slotCount must stay below 32.
                    int old = 0;
                    int i = AppTHQswcw.slotCount;
                    while (--i >= 0) {
                        if (!isItemHidden(i)) {
                            old |= 1 << i;
                        }
                    }

                    // Tested before this result's bit is added below, so it reflects the progress
                    // made before this result.
                    if (nextScore < 32767 && nextScore >= 0) {
                        bossVisible = false;
                    } else {
                        bossVisible = true;
                    }

                    int idx2 = decodeIndexA(previousScore);
                    nextScore |= 1 << idx2;

                    int cur2 = 0;
                    i = AppTHQswcw.slotCount;
                    while (--i >= 0) {
                        if (!isItemHidden(i)) {
                            cur2 |= 1 << i;
                        }
                    }

                    // Keeps only the slots that became visible through this result. For example,
                    // old 0b0011 and new 0b0111 give 0b0100. Action 24 lists these slots.
                    shakeStrength = cur2 & ~old;

                    int found = -1;
                    for (int k = 0; k < AppTHQswcw.slotCount; ++k) {
                        if (!isItemHidden(k)) {
                            boolean isBossDone = false;
                            if (isBitSet(k)) {
                                isBossDone = true;
                            }
                            if (!isBossDone) {
                                found = k;
                                break;
                            }
                        }
                    }

                    // With no visible unfinished slot left, the score stays on the slot just
                    // completed.
                    if (found == -1) {
                        found = idx2;
                    }
                    AppTHQswcw.bestScore = missionCounts[found];
                } else {
                    // Wraps around at flagMask. A flagMask of 0 would throw ArithmeticException.
                    AppTHQswcw.bestScore = (AppTHQswcw.bestScore + 1) % flagMask;
                    cmdIndex = displayedValue;
                }

                curMenu = decodeIndexA(AppTHQswcw.bestScore);
                bossAlive = true;

                if (!isBoundary(previousScore)) {
                    return;
                }

                // Thresholds are tested from the highest down and must be strictly exceeded. A
                // value equal to rankHigh only reaches rank 2.
                if (displayedValue > rankHigh) {
                    rank = 3;
                } else if (displayedValue > rankMid) {
                    rank = 2;
                } else if (displayedValue > rankLow) {
                    rank = 1;
                } else {
                    rank = 0;
                }
                return;
            }
            case 18:
                cutsceneTime = 0;
                return;
            case 19:
                resetCursor();
                return;
            case 20:
                curMenu = decodeIndexA(AppTHQswcw.bestScore);
                bossAlive = false;
                return;
            case 21:
                return;
            case 22: {
                quitGame();
                flushInput();

                int idx = curMenu;
                int val2 = enemyCounts[idx];
                setLevelLabel(val2);
                return;
            }
            case 23: {
                int old = AppTHQswcw.bestScore;
                int level = decodeIndexA(old);
                int missionIdx = missionCounts[level];
                AppTHQswcw.bestScore = missionIdx;
                curMenu = decodeIndexA(AppTHQswcw.bestScore);
                return;
            }
            case 24: {
                // Produces string 30 followed by one '|'-terminated name per bit set in
                // shakeStrength, so it depends on action 17 having run first.
                String targets = getString(30);
                textBuffer.setLength(0);
                textBuffer.append(targets);
                textBuffer.append('|');
                for (int i = 0; i < AppTHQswcw.slotCount; ++i) {
                    if ((shakeStrength & 1 << i) != 0) {
                        textBuffer.append(getString(i + 132));
                        textBuffer.append('|');
                    }
                }
                statusLabel = textBuffer.toString();
                return;
            }
            case 25: {
                AppTHQswcw midlet = AppTHQswcw.instance;
                midlet.applyAmmo(ammo2);
                return;
            }
            case 26: {
                int step = dirY(detectDeviceType(false));
                if (step != 0) {
                    setAmmo(ammo2 + step);
                    clearKeyBits();

                    elapsedTicks = 0;
                    requestRedraw(true);
                }
                return;
            }
            case 27:
                pendingCommand = -1;
                clearKeyBits();

                elapsedTicks = 0;
                return;
            case 28:
                bossEnraged = true;
                return;
            case 29: {
                debugMode2 = true;
                currentSlotIndex = -1;
                levelsLoaded = false;
                fastMode = true;
                cameraZoom = 200;
                tutorialDone = false;

                // The view sits between the top and bottom HUD bars, with a 1-pixel margin on each
                // side.
                viewLeft = 1;
                viewTop = Hud.topHeight + 1;
                viewWidth = ScreenInfo.width - 2;
                viewHeight = ScreenInfo.height - (Hud.topHeight + Hud.bottomHeight) - 2;
                // left, top, width and height packed into one value
                viewRect = (long) viewLeft << 48 | (long) viewTop << 32 | viewWidth << 16 | viewHeight;

                scaledWidth = toFixed(viewWidth);
                scaledHeight = toFixed(viewHeight);
                // Covers the view with 24-pixel tiles plus one spare column for partial scrolling,
                // and a second spare when the width is not a multiple of 24. For example, 176
                // gives 7 + 2 = 9 tiles (216 px), and 168 gives 7 + 1 = 8.
                tileCols = viewWidth / 24 + (viewWidth % 24 > 0 ? 2 : 1);
                tileRows = viewHeight / 24 + (viewHeight % 24 > 0 ? 2 : 1);
                tileAreaWidth = tileCols * 24;
                tileAreaHeight = tileRows * 24;
                int scale = scaleFor(scaledWidth / 2 + 98304, scaledHeight / 2 + 98304);
                zoomLevel = scale;
                zoomMin = scale;
                // Zoom may grow to 7/6 of the fitted scale. For example, 120 allows up to 140.
                // Integer division rounds down.
                zoomMax = scale * 7 / 6;
                // For example, a line height of 16 gives 16 * 9 / 24 = 6.
                hudScale = Hud.lineHeight * 9 / 24;

                updateLayout();
                initView();
                markDirty(true);

                // Centres on the selected unit only when no command, click or menu action is
                // pending. Otherwise the saved view position is restored.
                if (currentSlotIndex >= 0 && pendingCommand == -1 && lastCommand == -1 && clickTarget == -1) {
                    setViewOffset(posX[currentSlotIndex], posY[currentSlotIndex], true);
                } else {
                    setViewOffset(viewX2, viewY, true);
                }

                elapsedTicks = 0;
                clearKeyBits();

                String cheat = ((MIDlet) AppTHQswcw.instance).getAppProperty("Enable-Cheats");
                // Only the exact text TRUE, after trimming, enables cheats. An absent attribute or
                // any other value leaves them off.
                debugMode = cheat != null && "TRUE".equals(cheat.trim());
                cheatLevel = -1;

                String demo = ((MIDlet) AppTHQswcw.instance).getAppProperty("Demo-Mode");
                demoMode = demo != null && "TRUE".equals(demo.trim());

                clearAllState();
                bossAlive = false;
                cameraLocked = false;
                bossVisible = false;
                cooldownTable = new int[4];
                return;
            }
            case 30:
                processInput(AppTHQswcw.currentStamp | 1, 37, false);
                return;
            case 31:
                return;
            case 32:
                return;
            case 33: {
                int m = mode;
                int key;
                if (m == 1) {
                    // -1 means the values have not been captured. They are saved on the first pass
                    // in screen 1 and dropped again by action 36.
                    if (cameraTilt == -1) {
                        cameraTilt = getSlotValue();
                        cameraRoll = getSlotLimit();
                    }
                    refreshView();
                } else if (m == 23) {
                    cutsceneTime++;
                } else {
                    refreshView();
                }

                key = detectDeviceType(false);
                // Vertical input only resets the idle timer and input bits here. A horizontal step
                // applies only when the slot range is non-empty.
                if (dirY(key) != 0) {
                    elapsedTicks = 0;
                    clearKeyBits();
                } else {
                    int dx = dirX(key);
                    int now = clock.getElapsed();

                    if (dx != 0) {
                        int maxVal = getSlotLimit();

                        if (maxVal != 0) {
                            labelChars = dx;
                            originX = now;
                            applySelection();
                            clearKeyBits();

                            elapsedTicks = 0;
                            requestRedraw(true);
                        }

                        if (m == 17) {
                            int idx = curMenu;
                            int val2 = enemyCounts[idx];
                            setLevelLabel(val2);
                        }
                    }
                }
                return;
            }
            case 34: {
                originX = -1;
                applySelection();
                clearKeyBits();

                elapsedTicks = 0;
                if (mode == 23) {
                    cutsceneTime = 7;
                }

                cameraLocked = false;
                return;
            }
            case 35:
                processInput(2051, 512, true);
                return;
            case 36:
                cameraTilt = -1;
                cameraRoll = -1;
                quitGame();
                flushInput();
                return;
            case 37:
                processInput(128, 0, true);
                return;
            case 38:
                quitGame();
                return;
            case 39:
                setSlotValue(limitTo(savedSlot, getSlotLimit()));
                return;
            case 40: {
                // Staged loader advanced one step per call. Stages 1-4 each load one resource
                // group, and stages 0 and 5 are idle frames. Later calls poll progress() until it
                // reaches 9000, then queue command 76. The counter keeps increasing on every call.
                switch (ammo) {
                    case 0:
                    case 5:
                        break;
                    case 1:
                        prepareGraphics();
                        break;
                    case 2:
                        prepareSounds();
                        break;
                    case 3:
                        prepareTexts();
                        break;
                    case 4:
                        prepareMaps();
                        break;
                    default:
                        if (progress() >= 9000) {
                            cursorIndex = 76;
                            running = true;
                        }
                        break;
                }
                ammo++;
                return;
            }
            case 41:
                images2 = null;
                return;
            case 42:
                processInput(2051, 128, true);
                return;
            case 43:
                if (demoMode) {
                    trackMode = true;
                }
                return;
            case 44:
                processInput(AppTHQswcw.currentStamp, 256, true);
                return;
            case 45:
                processInput(AppTHQswcw.currentStamp, 0, true);
                return;
            case 46:
                queueDefaultEvent();
                debugMode2 = true;
                inputLocked = true;
                return;
            case 47: {
                quitGame();
                setSlotValue(ammo2);
                return;
            }
            case 48:
                flushInput();
                return;
            case 49:
                processInput(2049, 0, false);
                return;
            case 50: {
                boolean flag = true;
                setFlag(flag, 1);
                lastAxis = (byte) channelState[1];
                return;
            }
            case 51: {
                boolean flag2 = false;
                setFlag(flag2, 1);
                lastAxis = (byte) channelState[1];
                return;
            }
            case 52:
                cameraFov = getSlotValue();
                cameraDistance = getSlotLimit();
                return;
            case 53: {
                if (stepLoader(0x101 | AppTHQswcw.currentStamp)) {
                    cutsceneFrame = 0;
                    cursorIndex = 74;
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
            int idx = backTargets[mode];
            handleCommand(backCommands[idx]);
        } else if (result == -1) {
            mode = 0;
            clearMoveTargets();
            instance.destroyApp(true);
            ((MIDlet) instance).notifyDestroyed();
        } else if (result == -4) {
            int prev = pathSteps[mode];
            openScreen(prev, true);
        } else {
            if (result >= 72) {
                // Records are scanned from the list start until one passes its condition. There is
                // no end marker, so each list must end with a record whose condition always
                // passes, such as 10 or an unknown id.
                int rec = readEntry(2, result - 72, 0);

                while (true) {
                    int entry = readEntry(3, rec, 0);
                    if (checkCondition(entry & 0xff)) {
                        runAction(entry >> 8 & 0xff);
                        // Recursive, so a list record may itself point to another list or screen.
                        processResult(entry >>> 16);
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
     * bossAlive is false. Unknown ids, including 0, pass.
     */
    private static final boolean checkCondition(int condId) {
        int masked = condId & 0x7f;
        boolean pass = true;

        switch (masked) {
            case 1: {
                pass = false;
                Piece piece = currentPiece();
                if (piece != null) {
                    pass = Piece.isFinished();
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
                pass = bossAlive;
                break;
            case 5:
                pass = messageVisible;
                break;
            case 6: {
                int m = mode;
                // Has a side effect: in screens 38 and 39 the flag is synced from boardLeft before
                // the test.
                if (m == 38 || m == 39) {
                    boolean flag3 = false;
                    if (boardLeft == 1) {
                        flag3 = true;
                    }
                    setFlag(flag3, 1);
                }

                boolean b = true;
                if (lastAxis == channelState[1]) {
                    b = colorIndex != AppTHQswcw.gridRows;
                }
                pass = b;
                break;
            }
            case 7: {
                boolean lastFlag1 = isBoundary(previousScore);
                if (lastFlag1 && scoreIndex == 14 && !bossVisible) {
                    pass = true;
                } else {
                    pass = false;
                }
                break;
            }
            case 8:
                pass = (shakeStrength != 0);
                break;
            case 9:
                pass = finished2;
                break;
            case 10:
                pass = true;
                break;
            case 11: {
                // Keeps only the languages that appear in the built-in list, in the order the
                // descriptor gives them. Without the attribute the whole built-in list is used.
                String langProp = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
                if (langProp == null) {
                    hintText = "en,de,es,fr,it";
                } else {
                    langProp = langProp.trim();
                    int count = countFields(langProp);
                    StringBuffer sb = new StringBuffer();
                    int idx = 0;

                    while (idx < count) {
                        String item = splitField(langProp, idx, ',');
                        if (indexOfText("en,de,es,fr,it", item) != -1) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(item);
                        }
                        idx++;
                    }

                    hintText = sb.toString();
                }

                cameraX3 = countFields(hintText);
                ammo2 = -1;

                // A single language is applied directly, and the test fails, so the chooser is
                // skipped. Otherwise the saved "la" record is used when it is in range. A missing
                // or out-of-range value opens the chooser, and the test passes.
                if (cameraX3 == 1) {
                    setAmmo(0);
                    pass = false;
                } else {
                    loadRecord("la");

                    if (ammo2 < 0 || ammo2 >= cameraX3) {
                        selectLanguage();
                        if (ammo2 == -1) {
                            setAmmo(0);
                        }
                        pass = true;
                    } else {
                        setAmmo(ammo2);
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
                if (demoMode && previousScore == 1) {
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
                boolean moreLangs = cameraX3 > 1;
                pass = moreLangs;
                break;
            }
            case 17: {
                // Passes when the selected slot differs from the language currently applied.
                int cur = getSlotValue();
                boolean changed = cur != ammo2;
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
}
