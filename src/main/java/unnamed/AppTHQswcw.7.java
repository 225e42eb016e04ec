package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    static int cellSize = 70;
    private static GameDisplay display;
    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static byte[] testData;
    private static int testStartTime;
    private static Graphics screenGraphics;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    /**
     * The stack keeps each region's values as ints. The first two slots hold the screen size.
     */
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static final int[] scratchValues = new int[16];
    private static SoundChannel[] soundChannels = new SoundChannel[1];
    private static boolean[] optionFlags = {false, true, false};
    private static boolean suspended;
    private static int[] tableOffsets;
    private static int loadStep;
    private static int[] soundIds;
    private static boolean initialized;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean started;
    private static byte[] saveData;
    private static int lastKeyCode;
    private static boolean dataChanged;
    private static byte[] resourceData;
    private static int resourceLength;
    private static boolean exiting;
    private static Font[] fonts;
    private static String loadingMessage;
    private static int messageStyle;
    private static int messageScroll;
    private static int messageTimer;
    /**
     * These masks hold one bit per key, while the byte arrays below keep the same three states for
     * 32 keys.
     */
    private static long keyStates;
    private static long keysPressed;
    private static long keysReleased;
    private static byte[] keyHeldFlags;
    private static byte[] keyPressedFlags;
    private static byte[] keyReleasedFlags;
    private static int pendingSound;
    private static int pendingSoundLoops;
    private static byte[][] chunks;
    private static short[] stringOffsets;
    private static byte[] stringData;
    private static int menuItemCount;
    private static int selectedItem;
    private static short[] menuItems;
    private static int currentLevel;
    private static int resultLevel;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashShownTime;
    /**
     * Declared volatile so a change made on one thread is seen by the others without holding lock.
     */
    private static volatile int gameState;
    private static volatile boolean running;
    private static final Stopwatch clock;
    private static int currentScreen;
    private static int nextScreen;
    private static int[] keyMap;
    private static int pauseStartTime;
    private static int sceneStartTime;
    private static int sceneEndTime;
    private static int lastFrameTime;
    private static boolean redrawRequested;
    private static boolean fullRedrawRequested;
    private static boolean fullRedraw;
    private static Menu activeMenu;
    private static boolean entryActionDone;
    private static boolean musicStarted;
    private static boolean firstFrameDrawn;
    private static StringBuffer textBuffer;
    private static boolean alternateMode;
    private static byte selectedLanguage;
    private static byte[] levelData;
    private static int[] highScores;
    static boolean usesPlayerSkin;
    private static int startScore;
    private static byte difficulty;
    private static int[] levelScores;
    private static int starCount;
    private static String resultText;
    private static int finalScore;
    private static int finishedLevel;
    private static int finishReason;
    private static boolean fadeEnabled;
    private static int dialogOffset;
    private static int fadeTarget;
    private static int animationFrame;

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
                if (lastFrameTime >= sceneEndTime) {
                    handleCommand(66);
                }
                // Field 0 of the screen entry packs two actions. The low byte is run every frame
                // and the top byte (taken unsigned by >>>) is run once.
                int entry = readEntry(0, currentScreen, 0);
                runAction(entry & 0xff);
                // The one-time entry action and the music wait until at least one frame of this
                // screen has been drawn. firstFrameDrawn is only set at the end of a drawn frame.
                if (firstFrameDrawn) {
                    if (!entryActionDone) {
                        entryActionDone = true;
                        runAction(entry >>> 24);
                    }
                    if (!musicStarted) {
                        musicStarted = true;
                        int track;
                        // 255 means the screen has no music
                        if ((track = readEntry(0, currentScreen, 1) >> 8 & 0xff) != 255) {
                            playSound(track, 1);
                        }
                    }
                }
                if (activeMenu != null) {
                    activeMenu.update();
                    updateMenu();
                }
                // Keys released this frame leave the held mask only now, after the menu and the
                // screen actions have seen them. A press and release inside one frame still counts
                // once. Pressed and released are one-frame edges and are cleared together.
                keyStates &= ~keysReleased;
                keysReleased = 0L;
                keysPressed = 0L;
                int key = 32;
                while (--key >= 0) {
                    keyHeldFlags[key] &= ~keyReleasedFlags[key];
                    keyReleasedFlags[key] = 0;
                    keyPressedFlags[key] = 0;
                }
            }
            // The clip is reset to the whole area on every call, even when nothing is redrawn. The
            // overlay, the pause bar and the loading message below draw straight onto g.
            clipTo(g, 0, 0, width, height);
            lastFrameTime = clock.getElapsed();
            // The low byte of field 1 forces a redraw every frame; bits 8 to 15 of the same field
            // hold the music track.
            boolean alwaysRedraw = (readEntry(0, currentScreen, 1) & 0xff) != 0;
            if (redrawRequested || alwaysRedraw || isPaused()) {
                redrawRequested = false;
                // The full-redraw request is taken over and then cleared before drawing starts. A
                // requestRedraw(true) made while drawing (screens 20, 25, 34 and the test overlay)
                // therefore applies to the next frame, so those screens redraw every frame.
                fullRedraw = fullRedrawRequested;
                fullRedrawRequested = false;
                screenGraphics = g;
                // The clip stack is rebuilt each drawn frame. Its first two slots hold the full
                // screen size as the base region that pushRegion and popRegion work against.
                clipStackTop = 0;
                offsetX = 0;
                offsetY = 0;
                viewWidth = clipStack[clipStackTop++] = ScreenSize.width;
                viewHeight = clipStack[clipStackTop++] = ScreenSize.height;
                // While paused, the screen is blanked first because every screen is redrawn in
                // full (needsFullRedraw is true).
                if (isPaused()) {
                    screenGraphics.setColor(0);
                    fillArea(screenGraphics, 0, 0, ScreenSize.width, ScreenSize.height);
                }
                switch (currentScreen) {
                    case 1:
                        drawMessageScreen(0, null, null, true);
                        break;
                    case 2:
                        drawMessageScreen(1, getString(67), null, true);
                        break;
                    case 3:
                        drawBackground();
                        clearToColor(0);
                        break;
                    case 4:
                        drawBackground();
                        drawCaption(getLevelName(currentLevel), false);
                        break;
                    case 5:
                        drawPanelBackground();
                        drawFade(fadeTarget, 7, true);
                        drawDialog(0, 1, getString(67), null, true);
                        drawSoftKeys();
                        break;
                    case 6:
                        if (needsFullRedraw()) {
                            drawPanelBackground();
                            clearToColor(0);
                            drawSoftKeys();
                        }
                        break;
                    case 7:
                        drawMapBackground();
                        drawHeader(getLevelName(currentLevel), true);
                        if (needsFullRedraw()) {
                            drawSoftKeys();
                        }
                        drawList(Layout.mapEntries, Layout.mapOffsets, Layout.mapLabels, 0, 0, false, false, -1);
                        break;
                    case 8:
                        drawMessageScreen(1, getString(68), null, true);
                        break;
                    case 9:
                        drawBackground();
                        drawMenu();
                        break;
                    case 10:
                        drawMessageScreen(2, getString(75), getString(68), true);
                        break;
                    case 11:
                        drawBackground();
                        showConfirm(getString(17), getString(31));
                        break;
                    case 12:
                        drawBackground();
                        drawMenu();
                        break;
                    case 13:
                        drawMessageScreen(1, getString(alternateMode ? 64 : 65), null, true);
                        break;
                    case 15:
                        drawDefaultScreen();
                        break;
                    case 16:
                        drawDefaultScreen();
                        break;
                    case 17:
                        {
                            drawBackground();
                            // For example, with height 320, bottomMargin 0 and footerHeight 40,
                            // footerTop is 281. The black area then fills from contentTop down to
                            // and including that row.
                            int footerTop = Layout.height - Layout.bottomMargin - Layout.footerHeight + 1;
                            int contentTop = Layout.contentTop + Layout.headerHeight;
                            screenGraphics.setColor(0);
                            fillArea(screenGraphics, 0, contentTop, Layout.width, footerTop - contentTop + 1);
                            fillGradient(screenGraphics, 0, footerTop, Layout.width, Layout.footerHeight + 1, 0, 2368321);
                            drawDialog(0, 0, null, null, true);
                            drawFooter(true);
                            if (isLevelFailed()) {
                                drawText(1, 0, getString(24), 0);
                            } else {
                                int score = levelScores[resultLevel];
                                // The limits are stored offset by 128 and scaled by 100. A stored
                                // -28 gives (100) * 100 = 10000, and a stored -128 gives 0. A
                                // score must be strictly above a limit to reach that medal. A
                                // score of 0 or 1 earns none.
                                int silverLimit = (readEntry(8, resultLevel, 0) + 128) * 100;
                                int goldLimit = (readEntry(8, resultLevel, 1) + 128) * 100;
                                int medals = 0;
                                if (score > goldLimit) {
                                    medals = 3;
                                } else if (score > silverLimit) {
                                    medals = 2;
                                } else if (score > 1) {
                                    medals = 1;
                                }
                                drawText(1, 0, resultText, 0);
                                int centerX = (Layout.width >> 1) - 7;
                                // the low 16 bits of a packed region hold its height
                                int centerY = (((int) Layout.medalRegion & 0xffff) >> 1) - 7;
                                // The medal region is shifted up by two text lines. It must be
                                // balanced by the popRegion below so later regions start from the
                                // same stack.
                                pushRegion(Layout.medalRegion, 0, -2 * Layout.lineHeight);
                                switch (medals) {
                                    case 1:
                                        drawIcon(screenGraphics, 62, centerX, centerY);
                                        break;
                                    case 2:
                                        drawIcon(screenGraphics, 62, centerX - 10, centerY);
                                        drawIcon(screenGraphics, 62, centerX + 10, centerY);
                                        break;
                                    case 3:
                                        drawIcon(screenGraphics, 62, centerX - 22, centerY);
                                        drawIcon(screenGraphics, 62, centerX, centerY);
                                        drawIcon(screenGraphics, 62, centerX + 22, centerY);
                                        break;
                                    default:
                                        break;
                                }
                                popRegion();
                            }
                            if (needsFullRedraw()) {
                                pushRegion(Layout.footerRegion, 0, 0);
                                clearToColor(2368321);
                                popRegion();
                                drawSoftKeys();
                            }
                            break;
                        }
                    case 18:
                        {
                            drawBackground();
                            clearToColor(0);
                            int layoutHeight = Layout.height;
                            // For example, height 320 gives third = 106, so the gradient starts at
                            // row 215.
                            int third = Layout.height / 3;
                            fillGradient(screenGraphics, 0, layoutHeight - third + 1, Layout.width, third, 0, 2368321);
                            drawFooter(true);
                            drawContinuePrompt();
                            drawSoftKeys();
                            break;
                        }
                    case 19:
                        showConfirm(getString(15), getString(32));
                        break;
                    case 20:
                        drawBackground();
                        clearToColor(0);
                        drawStatusBar(false);
                        requestRedraw(true);
                        break;
                    case 21:
                        drawDefaultScreen();
                        break;
                    case 22:
                        drawPanelBackground();
                        if (fadeEnabled) {
                            int elapsed = progress();
                            // The fade starts 100 ms into the scene and runs over 500 ms. At 350
                            // ms elapsed it is passed 250.
                            drawFade(elapsed < 100 ? 0 : elapsed - 100, 500, false);
                        }
                        if (needsFullRedraw()) {
                            pushRegion(Layout.sideRegion, 0, 0);
                            drawIcon(screenGraphics, 0, viewWidth - 5, viewHeight / 2);
                            popRegion();
                        }
                        break;
                    case 23:
                        drawPanelBackground();
                        drawFade(fadeTarget, 7, true);
                        drawDialog(0, 0, null, null, false);
                        drawSoftKeys();
                        break;
                    case 24:
                        drawPanelBackground();
                        drawFade(fadeTarget, 7, true);
                        drawDialog(0, 1, getString(75), null, false);
                        drawSoftKeys();
                        break;
                    case 25:
                        drawHeader(null, false);
                        pushRegion(Layout.panelRegion, 0, 0);
                        drawStatusBar(true);
                        popRegion();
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
                        drawDefaultScreen();
                        break;
                    case 30:
                        drawAnimation(1, progress(), 400);
                        // The counter only advances on drawn frames of this screen, so the effect
                        // is scheduled once, on the eleventh drawn frame.
                        if (animationFrame == 10) {
                            scheduleEffect(5, 70, 0);
                        }
                        animationFrame++;
                        break;
                    case 31:
                        // When the score gained is 10 or less, a fixed 310 is passed instead of
                        // the elapsed time. This is beyond the 300 length.
                        drawAnimation(1, finalScore - startScore > 10 ? progress() : 310, 300);
                        if (animationFrame == 10) {
                            // Effect 0 needs both a cleared level and finishReason 14; any other
                            // outcome schedules effect 7.
                            if (isLevelCleared(finishedLevel) && finishReason == 14) {
                                scheduleEffect(0, 70, 0);
                            } else {
                                scheduleEffect(7, 70, 0);
                            }
                        }
                        animationFrame++;
                        break;
                    case 32:
                        drawAnimation(1, 10 + progress(), 10);
                        break;
                    case 33:
                        drawAnimation(1, 10 + progress(), 10);
                        break;
                    case 34:
                        drawBackground();
                        drawPanelBackground();
                        drawStage(1, 1, true);
                        pushRegion(Layout.panelRegion, 0, 0);
                        drawStatusBar(true);
                        popRegion();
                        requestRedraw(true);
                        break;
                    case 35:
                        drawAnimation(1, 20, 10);
                        break;
                    case 36:
                        drawDefaultScreen();
                        break;
                    case 37:
                        drawDefaultScreen();
                        break;
                    case 38:
                        drawPanels(true, true);
                        drawDialogAt(1, 0, getString(68), null, dialogOffset, false);
                        drawMessageScreen(2, getString(76), getString(68), true);
                        break;
                    case 39:
                        drawPanelBackground();
                        drawFade(fadeTarget, 7, true);
                        drawDialog(0, 1, getString(76), null, false);
                        drawSoftKeys();
                        break;
                    case 40:
                        {
                            Graphics menuGraphics = screenGraphics;
                            int screenW = ScreenSize.width;
                            int screenH = ScreenSize.height;
                            clipTo(menuGraphics, 0, 0, screenW, screenH);
                            menuGraphics.setColor(16777215);
                            fillArea(menuGraphics, 0, 0, screenW, screenH);
                            Font font = fonts[0];
                            int minRowHeight = font.getHeight() + 2;
                            int available = screenH - minRowHeight;
                            // The row height shrinks so all items fit in the space left below one
                            // row. A count of zero is divided as one. For example, a font height
                            // of 14 gives a minimum of 16. With a 160-pixel screen, available is
                            // 144, and 5 items give 144 / 5 = 28, so rows stay 16.
                            int rowHeight = min(minRowHeight, available / (menuItemCount == 0 ? 1 : menuItemCount));
                            menuGraphics.setFont(font);
                            // Rows are centred in the available space. With the numbers above: 72
                            // - (5 * 16 / 2) = 32.
                            int rowY = (available >> 1) - (menuItemCount * rowHeight >> 1);
                            for (int item = 0; item < menuItemCount; item++) {
                                String label = getMenuItem(item);
                                if (selectedItem == item) {
                                    menuGraphics.setColor(4473924);
                                    fillArea(menuGraphics, 0, rowY, screenW, rowHeight);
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
                                if (ScreenSize.width < 120) {
                                    menuGraphics.drawChar('>', 2, ScreenSize.height - 2, 36);
                                    break;
                                }
                                String leftLabel = getSoftKeyLabel(1);
                                String rightLabel = getSoftKeyLabel(2);
                                menuGraphics.drawString(leftLabel, 2, ScreenSize.height - 2, 36);
                                menuGraphics.drawString(rightLabel, ScreenSize.width - 2, ScreenSize.height - 2, 40);
                            }
                            break;
                        }
                    case 41:
                        {
                            int elapsed = progress();
                            drawPanelBackground();
                            drawFade(elapsed, 400, true);
                            drawSoftKeys();
                            // The continue prompt appears only after the 400 ms fade has run its
                            // full length.
                            if (elapsed > 400) {
                                drawContinuePrompt();
                            }
                            break;
                        }
                    case 43:
                        drawResultBackground(10, 10);
                        if (isLevelCleared(finishedLevel)) {
                            int starX = (Layout.width >> 1) - 15;
                            int starY = Layout.contentTop + Layout.headerHeight - 37;
                            switch (starCount) {
                                case 1:
                                    drawIcon(screenGraphics, 61, starX, starY);
                                    break;
                                case 2:
                                    drawIcon(screenGraphics, 61, starX - 20, starY);
                                    drawIcon(screenGraphics, 61, starX + 20, starY);
                                    break;
                                case 3:
                                    drawIcon(screenGraphics, 61, starX - 45, starY);
                                    drawIcon(screenGraphics, 61, starX, starY);
                                    drawIcon(screenGraphics, 61, starX + 45, starY);
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawList(Layout.resultEntries, Layout.resultOffsets, Layout.resultLabels, 0, 0, true, true, 1);
                        break;
                    case 44:
                        clearToColor(0);
                        break;
                    case 45:
                        drawDefaultScreen();
                        break;
                    case 46:
                        drawDefaultScreen();
                        break;
                    case 47:
                        drawBackground();
                        clearToColor(0);
                        break;
                    case 48:
                        drawBackground();
                        drawCaption(getString(69), false);
                        break;
                    case 49:
                        drawBackground();
                        showConfirm(getString(18), getString(35));
                        break;
                    case 50:
                        drawDefaultScreen();
                        break;
                    case 51:
                        clearToColor(0);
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
                            clipTo(screenGraphics, 0, 0, ScreenSize.width, ScreenSize.height);
                            screenGraphics.setColor(16777215);
                            fillArea(screenGraphics, 0, 0, ScreenSize.width, ScreenSize.height);
                            screenGraphics.drawImage(splashImages[index], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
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
                        if (alternateMode) {
                            drawExternalScreen();
                        }
                        break;
                    case 54:
                        if (alternateMode) {
                            drawDefaultScreen();
                        }
                        break;
                    case 55:
                        if (alternateMode) {
                            drawExternalScreen();
                        }
                        break;
                    case 56:
                        if (alternateMode) {
                            drawExternalScreen();
                        }
                        break;
                    case 57:
                        instance.handleExternalScreen();
                        break;
                    case 58:
                        if (alternateMode) {
                            instance.handleExternalScreen();
                        }
                        break;
                    case 59:
                        drawMessageScreen(2, getString(73), getString(68), true);
                        break;
                    case 60:
                        drawBackground();
                        drawMenu();
                        break;
                    case 61:
                        drawBackground();
                        drawMenu();
                        break;
                    case 62:
                        drawDefaultScreen();
                        break;
                    case 63:
                        drawNotice(getString(92), false);
                        break;
                    case 64:
                        drawMessageScreen(2, getString(83), getString(68), true);
                        break;
                    case 65:
                        drawBackground();
                        clearToColor(0);
                        break;
                    case 66:
                        drawBackground();
                        drawCaption(getString(84), false);
                        break;
                    case 67:
                        drawBackground();
                        clearToColor(0);
                        break;
                    case 68:
                        drawBackground();
                        drawCaption(getString(85), false);
                        break;
                    case 69:
                        drawDefaultScreen();
                        break;
                    case 70:
                        pushRegion(Layout.imageRegion, 0, 0);
                        clearToColor(0);
                        screenGraphics.drawImage(null, viewWidth / 2, viewHeight / 2, 3);
                        popRegion();
                        drawSoftKeys();
                        break;
                    case 71:
                        drawDefaultScreen();
                        break;
                    default:
                        break;
                }
                // test overlay stays on screen for 2.5 seconds
                if (testStartTime > 0) {
                    // testStartTime of 0 means no overlay. It is reset to 0 once the 2.5 seconds
                    // have passed.
                    if (testStartTime >= clock.getElapsed() - 2500) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                        screenGraphics.setColor(0);
                        screenGraphics.drawString(new StringBuffer().append("TST ").append(testData != null).toString(),
                                ScreenSize.width / 2, ScreenSize.height / 2, 17);
                        requestRedraw(true);
                    } else {
                        testStartTime = 0;
                    }
                }
                // The shared Graphics reference is held only while a frame is being drawn.
                screenGraphics = null;
                fullRedraw = false;
                // This marks that the current screen has been drawn at least once, which releases
                // the entry action and the music above.
                firstFrameDrawn = true;
            }
            drawOverlay();
            if (isPaused()) {
                // The pause bar is at least 44 pixels tall, or a third of the screen if that is
                // taller. A 320-pixel screen gets 106.
                int barHeight = max(44, ScreenSize.height / 3);
                g.setFont(fonts[0]);
                g.setColor(0);
                fillArea(g, 0, ScreenSize.height - barHeight, ScreenSize.width, barHeight);
                g.setColor(13421772);
                drawLine(g, 1, ScreenSize.height - barHeight + 2, ScreenSize.width - 2, ScreenSize.height - barHeight + 2);
                g.drawString(getSoftKeyLabel(0), ScreenSize.width >> 1, ScreenSize.height - barHeight + 6, 17);
                g.drawString(getSoftKeyLabel(3), 2, ScreenSize.height - 2, 36);
            }
            if (loadingMessage != null) {
                g.setColor(6710886);
                fillArea(g, 0, 0, width, height);
                // Each line of the message box takes 20 pixels. Each scroll step moves the text up
                // by half the screen height.
                int boxHeight = countLines(messageStyle) * 20;
                drawWrappedText(g, 0, -messageScroll * ScreenSize.height / 2, width, boxHeight, loadingMessage,
                        messageStyle, messageStyle, 6);
            }
            finishPaint(g, width, height);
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
        keyStates = 0L;
        clearKeyBits();
        // Only a paused game is resumed. The clock restarts before sound resumes and the display
        // is refreshed last.
        if (gameState == 2) {
            gameState = 1;
            clock.resume();
            playSound(0, 1);
            suspended = false;
            for (int i = 0; i < 1; i++) {
                if (soundChannels[0] != null) {
                    soundChannels[0].resume();
                }
            }
            requestRedraw(true);
            display.refresh();
        }
    }

    /**
     * Pause the running game
     */
    private static void pauseGame() {
        // Only a running game can be paused. Repeated calls while paused do nothing.
        if (gameState == 1) {
            gameState = 2;
            keyStates = 0L;
            clearKeyBits();
            suspended = true;
            for (int i = 0; i < 1; i++) {
                if (soundChannels[0] != null) {
                    soundChannels[0].pause(true);
                }
            }
            requestRedraw(true);
            // The clock stops only after the sound channels are paused. Scene timing then excludes
            // the time spent paused.
            clock.pause();
            stopSound(0);
            display.refresh();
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
        return (fullRedraw || isPaused());
    }

}
