package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    private static void resetAnim() {
        // Clearing dirtyMask lets drawFlagOnce latch its bits again from a fresh 32-tick wait.
        dirtyMask = 0;
        animTicks = 0;
    }

    private static boolean isFocusBlocked() {
        int menu = curMenu;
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
        // 0x10000003 need both bits 0 and 1 of nextScore, plain 0x3 needs either one, and a zero
        // mask never hides the item in either case.
        int hasFlag = ((bits = itemFlags[index]) & 0x10000000) != 0 ? 1 : 0;
        int mask = bits & 0xefffffff;
        if (hasFlag != 0) {
            if ((nextScore & mask) != mask) {
                return true;
            }
            return false;
        }
        if (mask != 0 && (nextScore & mask) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isBitSet(int bit) {
        if ((nextScore & 1 << bit) != 0) {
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
        if ((w = mapWidth * 24) < bonusTimer) {
            boxX = viewX + (bonusTimer - w) / 2;
            boardWidthPx = w;
        } else {
            boxX = viewX;
            boardWidthPx = bonusTimer;
        }
        int h;
        if ((h = mapHeight * 24) < rank) {
            boxY = levelGoal + (rank - h) / 2;
            boardHeightPx = h;
        } else {
            boxY = levelGoal;
            boardHeightPx = rank;
        }
        cameraW = scaleUp(boardWidthPx);
        cameraH = scaleUp(boardHeightPx);
    }

    private static void drawMarker(Graphics graphics, int x, int y, int targetX, int targetY, int slot, boolean mirror, boolean wide) {
        // currentSlot -128 means there is no slot, and nothing is drawn.
        if (currentSlot != -128 && !isActive()) {
            byte steps = levelData3[currentSlot];
            // In mirror mode the marker stops once the slot's time reaches the step count.
            if (mirror && unitTimes[slot] >= steps) {
                return;
            }
            int slotIndex = AppTHQswcw.currentSlotIndex;
            // Follows freqD links from currentSlotIndex a random number of times, so the start
            // point is a random node along that chain.
            int hops = randomBelow(steps);
            while (--hops >= 0) {
                slotIndex = freqD[slotIndex];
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
            // The clip rectangle is kept in these four fields and passed back to fillRect after
            // the marker is drawn.
            questReward = graphics.getClipX();
            questTimer = graphics1.getClipY();
            questNpc = graphics1.getClipWidth();
            questFlag = graphics1.getClipHeight();
            if (mirror) {
                // Moves from the source toward the target in fifths and reaches the target at
                // phase 5.
                int px = fromX + phase * (targetX - fromX) / 5;
                int py = fromY + phase * (targetY - fromY) / 5;
                if (graphics == backBuffer) {
                    fillRect(graphics, px - 5, py - 5, 10, 10);
                } else {
                    fillOval(graphics, px - 5, py - 5, 10, 10);
                }
                int color = 39423;
                Graphics graphics2 = graphics;
                graphics.setColor(color);
                drawBox(graphics, targetX - 1, targetY, fromX - 1, fromY);
                drawBox(graphics, targetX, targetY - 1, fromX, fromY - 1);
                drawBox(graphics, targetX + 2, targetY, fromX + 2, fromY);
                drawBox(graphics, targetX, targetY + 2, fromX, fromY + 2);
                int color2 = 52479;
                Graphics graphics3 = graphics;
                graphics.setColor(color2);
                drawBox(graphics, targetX, targetY, fromX, fromY);
                drawBox(graphics, targetX + 1, targetY, fromX + 1, fromY);
                int color3 = 16777215;
                Graphics graphics4 = graphics;
                graphics.setColor(color3);
                drawBox(graphics, targetX, targetY + 1, fromX, fromY + 1);
            } else if (wide) {
                // Moves from the target toward the source in sevenths with steps 2 to 6, so it
                // never sits on either end.
                int px = targetX + (phase + 1) * (fromX - targetX) / 7;
                int py = targetY + (phase + 1) * (fromY - targetY) / 7;
                if (graphics == backBuffer) {
                    fillRect(graphics, px - 5, py - 5, 10, 10);
                } else {
                    fillOval(graphics, px - 5, py - 5, 10, 10);
                }
                int color = 16729156;
                Graphics graphics2 = graphics;
                graphics.setColor(color);
                drawBox(graphics, targetX - 1, targetY, fromX - 1, fromY);
                drawBox(graphics, targetX, targetY - 1, fromX, fromY - 1);
                drawBox(graphics, targetX + 2, targetY, fromX + 2, fromY);
                drawBox(graphics, targetX, targetY + 2, fromX, fromY + 2);
                int color2 = 16746632;
                Graphics graphics3 = graphics;
                graphics.setColor(color2);
                drawBox(graphics, targetX, targetY, fromX, fromY);
                int color3 = 16772846;
                Graphics graphics4 = graphics;
                graphics.setColor(color3);
                drawBox(graphics, targetX, targetY + 1, fromX, fromY + 1);
            }
            Graphics graphics2 = graphics;
            fillRect(graphics, questReward, questTimer, questNpc, questFlag);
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
                debugMode2 = false;
            }
            return;
        }
    }

    private static boolean isInBounds(int x, int y) {
        // All four edges are inclusive.
        if (x >= hitLeft && x <= hitRight && y >= cameraOffsetX && y <= cameraOffsetY) {
            return true;
        }
        return false;
    }

    private static void drawFlagOnce(int bit, int slot, int x, int y, int w) {
        int drawn;
        // Once set, the bit stays in dirtyMask and the frame is drawn on every later call until
        // resetAnim clears it. It can only be set after 32 animTicks, when y is outside the band
        // set by x.
        if ((drawn = (dirtyMask & 1 << bit) != 0 ? 1 : 0) == 0 && animTicks >= 32 && (y <= -x / 2 || y >= Layout.width + x / 2)) {
            dirtyMask |= 1 << bit;
            drawn = 1;
        }
        if (drawn != 0) {
            drawFrame(screenGraphics, slot, y, w);
        }
    }

    private static int interpolateAngle(int from, int to, int a, int b) {
        int t = clampValue(a, b);
        int sin;
        int c1 = abs(sin = to - from);
        // The angle argument runs from 384 at t = 0 to 640 at t = b. Adding c1 and halving maps a
        // lookup in -c1..c1 onto 0..c1. b must be nonzero, and equal ends return from.
        return from + signum(sin) * (sinLookup(384 + (t << 8) / b, c1) + c1) / 2;
    }

    private static int interpolateLinear(int from, int to, int a, int b) {
        int t = clampValue(a, b);
        int diff = to - from;
        // The angle runs from 0 to 128 as t goes from 0 to b, and b must be nonzero.
        return from + sinLookup((t << 7) / b, abs(diff)) * signum(diff);
    }

    private static void fillGradient(Graphics graphics, int x, int y, int w, int h, int c1, int c2) {
        int bands;
        // h must be at least 6. Below 3 there are no bands and h / bands throws; from 3 to 5 the
        // single band makes the colour weight 0 / 0.
        int count = bands = h / 3;
        int end = c2;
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
                colors[k] = interpolateColor(to, top, (pos << 8) / (span + pos));
            }
        }
        // Rows beyond bands * bandH stay unpainted. For example, h 32 gives 10 bands of 3 rows and
        // leaves 2 rows bare.
        int bandH = h / bands;
        for (int b = 0; b < bands; b++) {
            int color = AppTHQswcw.gradientColors[b];
            Graphics graphics1 = graphics;
            graphics.setColor(color);
            fillBar(graphics, 0, y + b * bandH, w, bandH);
        }
    }

    private static void drawStripes(Graphics graphics, int x, int y, int w, int h, int color, int mode2) {
        int c = color;
        Graphics graphics1 = graphics;
        graphics.setColor(c);
        // Modes 1 and 4 draw horizontal lines; the rest draw vertical ones. Modes 4 and 2 start at
        // the top or left, the others at the far edge.
        int n = mode2 != 1 && mode2 != 4 ? h - 1 : w - 1;
        int k = 0;
        while (n >= 0) {
            int off = mode2 != 4 && mode2 != 2 ? h - k - 1 : k;
            if (mode2 != 1 && mode2 != 4) {
                drawBox(graphics, x + off, y + k, x + off, y + k + n);
            } else {
                drawBox(graphics, x + k, y + off, x + k + n, y + off);
            }
            // Each line is 2 shorter and starts 1 further in, which forms a triangle. With w 5 in
            // mode 4, lines of length 4, 2 and 0 go on rows 0, 1 and 2.
            n -= 2;
            k++;
        }
    }

    private static boolean drawCell(long cell, long front, long back, int originX, int originY, boolean flip, boolean clipToSlot, int padding) {
        Piece piece;
        if ((piece = getPiece()) == null) {
            return false;
        }
        piece.flipped = flip;
        long cellCopy = cell;
        // The cell packs four 16-bit fields: x in bits 48 to 63, y in 32 to 47, and width in the
        // low 16.
        int cellX = (int) (cell >> 48) & 0xffff;
        long cellCopy2 = cell;
        int cellY = (int) (cell >> 32) & 0xffff;
        int y = unpackY(cell);
        long cellCopy3 = cell;
        int width;
        // % binds tighter than >>. Width 40 with font height 12 gives 40 % 12 = 4, so half is 2.
        int half = (width = (int) cell & 0xffff) % getFontHeight(1) >> 1;
        int fit;
        if (clipToSlot && (fit = fitWidth(y, width, Piece.getRotation(), padding, padding)) < width) {
            half = width - fit >> 1;
        }
        int px = cellX;
        int py = cellY + half;
        int pw = y;
        int pwidth = width;
        int changed;
        // px, pw and pwidth always equal the stored values, so only the vertical shift can differ.
        // changed is set exactly when half is nonzero.
        if ((changed = px == cellX && cellY == py && y == pw && width == pwidth ? 0 : 1) != 0) {
            // The shifted bounds are only borrowed for this draw and restored below, so the offset
            // never builds up across frames.
            piece.bounds = packFourShorts(px, py, pw, pwidth);
        }
        piece.draw(screenGraphics);
        if (changed != 0) {
            piece.bounds = packFourShorts(cellX, cellY, y, width);
        }
        if (Piece.isFrontPass()) {
            drawPackedSprite(front, 0, 0);
            if (piece.getState() != 2) {
                // Four black copies offset by one pixel, then a white copy inset by one, give the
                // triangle a one-pixel dark outline. State 2 skips the decoration.
                drawStripes(screenGraphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawStripes(screenGraphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawStripes(screenGraphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawStripes(screenGraphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawStripes(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            popDrawState();
        }
        if (Piece.isBackPass()) {
            drawPackedSprite(back, 0, 0);
            if (piece.getState() != 2) {
                drawStripes(screenGraphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawStripes(screenGraphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawStripes(screenGraphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawStripes(screenGraphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawStripes(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            popDrawState();
        }
        return true;
    }

    private static String buildTitle() {
        // Any count of 1 or less, including negatives, is offset from string 101.
        if (coinCount2 <= 1) {
            return getString(101 + coinCount2);
        }
        return getString(104);
    }

    private static void quitGame() {
        cameraRoll = getSlotValue();
        int mode2;
        if ((mode2 = mode) == 38 || mode2 == 39) {
            // Only modes 38 and 39 update boardLeft, to 1 when any of the three flags is set.
            boardLeft = (!flags[1] && !flags[2] && !flags[0] ? 0 : 1) != 0 ? 1 : 0;
        }
    }

    private static void advanceTurn() {
        int limit = getSlotLimit();
        lastChoice = getSlotValue();
        // Adding limit keeps the sum non-negative for a step down to -limit. Limit 5, value 0 and
        // step -1 give 4. limit must be nonzero.
        setSlotValue((limit + getSlotValue() + labelChars) % limit);
        // The pending step is used up by one turn.
        labelChars = 0;
    }

    private static void showDialog(int row, int col, String label1, String label2, boolean wide) {
        int slot;
        showDialogText(col, 0, label1, label2, slot = getSlotValue(), wide);
    }

    private static void showDialogText(int row, int col, String label1, String label2, int value, boolean wide) {
        if (label1 != null) {
            showLabel(col, row - 1, label1);
        }
        if (label2 != null) {
            showLabel(col, row - 2, label2);
        }
        // Matched by the popDrawState at the end, so every return path must reach it.
        pushTranslate(Layout.dialogX, Layout.dialogY - row * Layout.lineHeight, Layout.dialogWidth, Layout.lineHeight);
        int value2 = value;
        int value3 = value;
        String text;
        switch (mode) {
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
                String[] names = new String[textCount];
                for (int k = 0; k < textCount; k++) {
                    names[k] = getText(k);
                }
                // value must be below textCount.
                text = names[v1];
                break;
            }
            default:
                // Any other mode indexes bestTimes by value.
                text = getLabel(bestTimes[value3]);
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
        fillBar(AppTHQswcw.screenGraphics, tx - 7, ty, textW + 14, fontH);
        drawStringAt(1, text3, tx, screenHeight / 2, 6);
        // Both triangles are halfH wide and sit 2 * halfH from the text on each side, mirrored by
        // modes 2 and 8.
        drawStripes(AppTHQswcw.screenGraphics, tx + textW + (halfH << 1), ty, halfH, halfH, 16767288, 2);
        drawStripes(AppTHQswcw.screenGraphics, tx - halfH * 3, ty, halfH, halfH, 16767288, 8);
        popDrawState();
    }

    private static void showLabel(int row, int col, String text) {
        drawPackedSprite(Layout.labelArea, row, -col * Layout.lineHeight);
        int textW = measureText(1, text);
        drawStringAt(1, text, screenWidth / 2 - textW / 2, screenHeight / 2, 6);
        popDrawState();
    }

    private static int decodeIndex(int index) {
        int idx = decodeIndexA(index);
        int idx2 = idx;
        int idx3 = idx;
        return findIndexInRanges(idx, menuItem, boxIndices, false);
    }

    private static int decodeIndexA(int index) {
        return findIndexInRanges(index, slotCount, byteTableC, false);
    }

    private static boolean isBoundary(int index) {
        // The last index always counts. Any other index counts only when the next index decodes to
        // exactly one higher.
        if (index != flagMask - 1 && decodeIndexA(index) != decodeIndexA(index + 1) - 1) {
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

    private static int drawScene(boolean first, boolean second, boolean third) {
        int off = -Layout.width;
        // With the third flag set, the scene slides in from one screen width to the left over 32
        // animTicks.
        int shift = third ? interpolateAngle(off, 0, animTicks, 32) : off;
        setColorAndRedraw(0);
        int h = Layout.height;
        int band = Layout.height / 3;
        fillGradient(AppTHQswcw.screenGraphics, 0, h - band + 2, Layout.width, band, 0, 2368321);
        if (second) {
            // Fixed seed keeps the star field identical from frame to frame.
            GameRandom.random.setSeed(600L);
            // The star field is regenerated from the fixed seed every frame, so the number and
            // order of randomBelow calls in this loop must not change, or every star moves.
            int n = 120;
            while (--n >= 0) {
                int r = randomBelow(100);
                // Adding Layout.width keeps the sum non-negative before %, because the shift term
                // is never below -Layout.width. Smaller r moves a star further, giving depth.
                int sx = (Layout.width + randomBelow(Layout.width) + shift * (100 - r) / 100) % Layout.width;
                int sy = randomBelow(h);
                Graphics screen;
                int color;
                if (r < 50 && n % 7 == 0) {
                    Graphics s1 = AppTHQswcw.screenGraphics;
                    int sparkColor = 3819971;
                    Graphics graphics = s1;
                    s1.setColor(sparkColor);
                    fillBar(AppTHQswcw.screenGraphics, sx - 1, sy, 3, 1);
                    fillBar(AppTHQswcw.screenGraphics, sx, sy - 1, 1, 3);
                    // Odd-numbered sparkles show only the cross. Even ones also get the centre dot
                    // below.
                    if ((n & 1) != 0) {
                        continue;
                    }
                    screen = AppTHQswcw.screenGraphics;
                    color = 11184810;
                } else {
                    screen = AppTHQswcw.screenGraphics;
                    color = r < 50 ? 3819971 : r < 70 ? 1974605 : 789793;
                }
                int colorCopy = color;
                Graphics graphics = screen;
                screen.setColor(colorCopy);
                fillBar(AppTHQswcw.screenGraphics, sx, sy, 1, 1);
            }
        }
        // Redraws keep being requested until the slide reaches 0.
        if (shift != 0) {
            requestRedraw(true);
        }
        return shift;
    }

    private static void drawMainMenu() {
        int m1 = 1;
        int m2 = 1;
        int a;
        // -128 marks an unassigned key, so slots 5 and 3 stand in for slots 0 and 1. A null label
        // is passed when both are unassigned.
        if ((a = keyMap[0]) == -128) {
            a = keyMap[5];
        }
        String s = a == -128 ? null : getLabel(a);
        int b;
        if ((b = keyMap[1]) == -128) {
            b = keyMap[3];
        }
        String s1 = b == -128 ? null : getLabel(b);
        drawPackedSprite(Layout.softKeyArea, 0, 0);
        drawTextAligned(1, s, 6);
        drawTextAligned(1, s1, 10);
        popDrawState();
    }

    private static void drawTileGrid(boolean fancy) {
        Graphics screen = AppTHQswcw.screenGraphics;
        int size = 26;
        int big;
        // Screens up to 80 px tall get the small ring of 7 tiles with radius 17.
        if ((big = 26 < screenHeight / 3 ? 1 : 0) == 0) {
            size = 17;
        }
        int cx = screenWidth >> 1;
        int cy = screenHeight >> 1;
        int count = big != 0 ? 8 : 7;
        // A full circle is 512 angle units. The ring turns one tile slot every 2 animTicks.
        int start = (animTicks / 2 % count << 9) / count;
        // Drawn from the last tile down, so tile 0 ends up on top.
        for (int k = count - 1; k >= 0; k--) {
            int tx = cx + cosLookup(start + (k << 9) / count, size) - 3;
            int ty = cy + sinLookup(start + (k << 9) / count, size) - 3;
            int hue = blendColor(fancy ? 13555199 : 7833056, k * 255 / count);
            int tile = hue;
            Graphics graphics = screen;
            screen.setColor(tile);
            // Two crossed bars make a 6 by 6 square with its corners cut off. The eight pixels
            // beside those corners get the darker edge colour.
            fillBar(screen, tx + 1, ty, 4, 6);
            fillBar(screen, tx, ty + 1, 6, 4);
            int right = tx + 6 - 1;
            int bottom = ty + 6 - 1;
            int edge = blendColor(hue, 127);
            Graphics graphics1 = screen;
            screen.setColor(edge);
            fillBar(screen, tx + 1, ty, 1, 1);
            fillBar(screen, tx, ty + 1, 1, 1);
            fillBar(screen, right - 1, ty, 1, 1);
            fillBar(screen, right, ty + 1, 1, 1);
            fillBar(screen, tx, bottom - 1, 1, 1);
            fillBar(screen, tx + 1, bottom, 1, 1);
            fillBar(screen, right, bottom - 1, 1, 1);
            fillBar(screen, right - 1, bottom, 1, 1);
        }
        if (big != 0 && getImage(1, 0) != null) {
            drawFrameAt(screen, 1, cx, cy, 0);
        }
    }

    private static void drawBar(int value, int max, boolean vertical) {
        drawBarAnim(value, max, vertical, 0, Layout.headerHeight, Layout.height, Layout.headerHeight + Layout.contentHeight);
    }

    private static void drawBarFull(int value, int max, boolean vertical) {
        drawBarAnim(value, max, true, 0, Layout.headerHeight, Layout.height, Layout.headerHeight + Layout.contentHeight - 45);
    }

    private static void drawBarAnim(int value, int max, boolean vertical, int offset, int from, int to, int span) {
        int len;
        // The bars cover len / max of the span. Full length makes the top bar from pixels tall,
        // and max must be nonzero.
        if ((len = vertical ? clampValue(value, max) : max - clampValue(value, max)) > 0) {
            requestRedraw(true);
            int w = len * from / max;
            int h = len * (to - span) / max;
            Graphics screen = AppTHQswcw.screenGraphics;
            int black = 0;
            Graphics graphics = screen;
            screen.setColor(black);
            fillBar(AppTHQswcw.screenGraphics, 0, 0, Layout.width, w);
            fillBar(AppTHQswcw.screenGraphics, 0, to - h, Layout.width, h);
            return;
        }
    }

    private static void drawMenuOptions() {
        drawCell(Layout.menuCell, Layout.menuFront, Layout.menuBack, 0, 0, false, false, -1);
    }

    private static int measureLabel(int row, int col, String text, int pad) {
        int zero = 0;
        drawPackedSprite(Layout.labelArea, 0, -row * Layout.lineHeight - 0 * getFontHeight(1));
        int textW = drawTextAligned(1, text, 3);
        popDrawState();
        return textW;
    }

    private static void showTitle() {
        clearMenu();
        showMessage(null, false, false);
        drawTileGrid(false);
        requestRedraw(true);
    }

    private static void showGameOver() {
        clearMenu();
        setColorAndRedraw(0);
        drawTileGrid(false);
        requestRedraw(true);
    }

    private static void showPrompt(int row, String label1, String label2, boolean wide) {
        drawBoard(true, true);
        showDialog(0, row, label1, label2, false);
    }

    private static void showScreen(String message, boolean flag) {
        showMessage(message, getPiece() != null, false);
        drawCell(Layout.titleCell, Layout.titleFront, Layout.titleBack, 0, 0, false, false, -1);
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
        drawMainMenu();
    }

    private static void drawTitleText(String text) {
        long pos;
        drawPackedSprite(pos = Layout.titleCell, 0, 0);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 20);
        popDrawState();
    }

    private static void showTextBox(String text, boolean flag) {
        drawScene(true, true, false);
        if (text != null) {
            drawTextBlock(text, flag);
        }
        drawMainMenu();
    }

    private static void showMessage(String text, boolean flag, boolean flag2) {
        if (isBackdropShown() && flag2) {
            drawScene(true, true, true);
        } else if (isBackdropShown()) {
            drawScene(true, true, true);
        }
        if (demoMode) {
            getFontHeight(1);
        }
        if (isBackdropShown() && text != null) {
            drawTextBlock(text, flag);
        }
        if (isBackdropShown()) {
            drawMainMenu();
        }
    }

    private static void showTextAndMenu(String text, boolean flag) {
        if (isBackdropShown()) {
            drawScene(true, true, true);
        }
        drawTextBlock(text, flag);
        if (isBackdropShown()) {
            drawMainMenu();
        }
    }

    private static void drawTextBlock(String text, boolean flag) {
        if (text != null) {
            int lines = flag ? Layout.wideTextHeight : Layout.textHeight;
            String body = text;
            int wide = Layout.width * 7 / 8;
            // The box is 7/8 of the width and centred. A width of 176 gives 154 wide, starting at
            // 11.
            int left = (Layout.width - wide) / 2;
            drawTextBox(screenGraphics, left, 0, wide, lines, body, 1, 1, 3);
        }
    }

    static int cellSize = 70;
    private static GameDisplay currentScreen;
    private static AppTHQswcw instance;
    private static int frameCounter;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int cameraY2;
    private static final int[] keyBuffer = new int[16];
    private static Sprite[] sprites2 = new Sprite[1];
    private static boolean[] flags = { false, true, false };
    private static int[] dirOffsets = { 0, 1, 0 };
    private static int[] counters;
    private static int currentStamp;
    private static int currentIndex;
    private static int moveCount;
    private static long startTime;
    private static int lastKey;
    private static int chunkCount;
    private static byte[] textData;
    private static byte[][] fontData;
    private static int textCount;
    private static short[] effectParams;
    private static int coinCount2;
    private static int curMenu;
    private static int boardLeft;
    private static int ammo;
    private static int animPhase;
    private static int areaWidth;
    private static int tickCounter;
    private static volatile int gameState;
    private static int mode;
    private static int cursorIndex;
    private static int[] keyMap;
    private static int[] bestTimes;
    private static int baseTime;
    private static int selectedRow;
    private static boolean isPaused;
    private static boolean bottomDone;
    private static boolean frameDrawn;
    private static boolean isVibrating;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int levelGoal;
    private static int bonusTimer;
    private static int rank;
    private static Graphics backBuffer;
    private static byte[] fogMap;
    private static long seed;
    private static StringBuffer logBuffer;
    private static int lastAnimTick;
    private static int animDelay;
    private static boolean debugMode2;
    private static boolean demoMode;
    private static byte flagMask;
    private static byte menuItem;
    private static byte slotCount;
    private static byte[] buffer;
    private static byte[] boxIndices;
    private static byte[] byteTableC;
    private static int[] itemFlags;
    private static int currentSlot;
    private static int currentSlotIndex;
    private static byte[] headSlot;
    private static int[] envelopeB;
    private static int[] envelopeC;
    private static byte[] levelData3;
    private static int[] unitTimes;
    private static int[] freqD;
    private static int[] posX;
    private static int[] posY;
    static boolean debugMode;
    private static byte colorIndex;
    private static int tick;
    private static int nextScore;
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
    private static int cameraRoll;
    private static int animTicks;
}
