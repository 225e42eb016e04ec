package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// This file is one part of a larger class. It holds the routines that manage unit slots,
// unit movement, paths and sparkle effects. Members used here but declared in other parts:
//   private static void clearTileFlags(int i)
//   private static int randomBelow(int i)
//   private static void moveUnit(int i, int i1, int i2, boolean z)
//   private static boolean isBlockedAt(int i, int i1, boolean z)
//   private static boolean isBlockedOffset(int i, int i1, int i2, int i3, boolean z)
//   private static boolean isWithin(int i, int i1, int i2, int i3, int i4)
//   private static void markDirtyRect(int i, int i1, int i2, int i3)
//   private static void drawDot(Graphics graphics, int i, int i1, int i2, int i3)
//   private static int signum(int i)
//   private static int abs(int i)
//   private static int indexOf2(int i, int i1)
//   private static int sinLookup(int i, int i1)
//   private static int angleOf(int i, int i1)
//   private static void readEntryCount(String s, int i, boolean z)
//   private static void queueDefaultEvent()
//   private static void updateScore(int i)
//   private static String formatNumber(int i)
//   private static byte getDisplayTile(int i, int i1)
//   private static byte getTile(int i, int i1)
//   private static boolean isBlockingTile(int i)
//   private static boolean isPassableTile(int i)
//   private static boolean hasFlagBit(int i, int i1)
//   private static boolean hasHistoryFlag(int i, int i1)
//   private static void setHistoryFlag(int i, int i1, boolean z, boolean z1)
//   private static void resetSlot(int i, boolean z)
//   private static void clearSlotData(int i)
//   private static void clearSlotEntry(int i)
public class GameMidlet extends MIDlet implements Runnable {
    private static int turn;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int cameraX;
    private static int cameraY2;
    private static final int[] keyBuffer = new int[16];
    private static int[] dirMask = {0, 1, 0};
    private static byte[] levelData;
    private static int cameraX3;
    private static int cameraY3;
    private static int cameraX2;
    private static int anchorX;
    private static int anchorY;
    private static int spawnOffset;
    private static int hintTick;
    private static int hintCount;
    private static String hintText;
    private static final Effect[] effects;
    private static int scrollOffset;
    private static int idleCount;
    private static String[] labels2;
    private static volatile boolean running;
    private static byte[][] dialogLines;
    private static final Stopwatch clock;
    private static int mode;
    private static int cursorIndex;
    private static boolean gameOver;
    private static boolean muted;
    private static boolean dirty3;
    private static Effect activeMenu;
    private static int[] cornerSlots;
    private static int hitCount;
    private static int movedY;
    private static int deltaX;
    private static int deltaY;
    private static int hintX;
    private static int hintY;
    private static int bestX;
    private static int bestY;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] iconMap;
    private static byte[] debugMap;
    private static long seed;
    private static StringBuffer logBuffer;
    private static boolean restartPending;
    private static int[] animIndices;
    private static int currentSlot;
    private static int currentSlotIndex;
    private static int cooldown;
    private static byte[] instrumentB;
    private static byte[] headSlot;
    private static byte[] levelData3;
    private static int[] ampA;
    private static int[] ampD;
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
    private static int[] decayB;
    private static int[] lastBlockedTick;
    private static byte[] eventType;
    private static int[] posX;
    private static int[] posY;
    private static int focusSpeedX;
    private static int focusSpeedY;
    private static int endState;
    private static boolean finished;
    private static boolean active;
    private static int levelIndex;
    private static String levelPath;
    private static int maxTurns;
    private static byte[] effectKinds;
    private static int[] buttonCodes;
    private static int[] buttonStates;
    private static int[] buttonHeld;
    private static int[] buttonRepeat;
    private static int[] buttonTimers;
    private static int lastEffectPos;
    private static int[] groupEnd;
    private static int[] groupStart;
    private static boolean blockedByTile;
    private static boolean blockedByUnit;
    private static byte alignment;
    private static int comboCount;
    private static int tick;
    private static boolean cutsceneLoop;
    private static int animStep;

    private static void releaseSlot(int b8, int keyCode, byte t) {
        // Checks only slots 0 to 7, against the entries at index j + 16. Only the first match from
        // the top is cleared.
        for (int j = 8; --j >= 0; ) {
            if (eventType[j] == t
                    && posX[j + 16] == b8
                    && posY[j + 16] == keyCode) {
                clearTileFlags(j);
                break;
            }
        }
    }

    private static void freeChain(int h) {
        // Uses the head, or with more than one unit the unit 1 + randomBelow(idx - 1) steps toward
        // the tail.
        int i = headSlot[h];
        int idx = levelData3[h];
        if (idx > 1) {
            for (int j = 1 + randomBelow(idx - 1); --j >= 0; ) {
                i = freqD[i];
            }
        }
        moveUnit(i, 0, 0, false);
    }

    private static int allocSlot(byte h, int s, int i, int j, int k) {
        int i6 = -1;
        //find a free index in range
        switch(s) {
            // Kinds 0 and 5 only take slots 0 to 2, every other kind slots 3 to 15. Both ranges
            // are searched from the top, and -1 is returned when the range is full.
            case 0:
            case 5:
                for(int z = 2; z >= 0; z--)
                    if(freqB[z] == -128) {
                        i6 = z;
                        break;
                    }
                break;
            default:
                for(int z = 15; z >= 3; z--)
                    if(freqB[z] == -128) {
                        i6 = z;
                        break;
                    }
                break;
        }
        //if found free index in range, 
        //initialize unit as "valid" and given data
        if(i6 != -1) {
            posX[i6] = i;
            posY[i6] = j;
            // freqB of -128 marks a free slot and -1 a live one.
            freqB[i6] = -1;
            initSlot(s, i6, k);
        }
        byte h1 = (byte)i6;
        //link "unit tracking data" with given queues (h)
        if(h1 != -1) {
            // A head of -2 marks an empty queue, so the first unit becomes both head and tail.
            if(headSlot[h] == -2) {
                headSlot[h] = h1;
                ampA[h] = h1;
            }
            queueBytes[h1] = h;
            // freqC is the unit's place in its queue, equal to the count before adding, so places
            // run 0, 1, 2 in join order.
            freqC[h1] = levelData3[h];
            levelData3[h]++;
            // nextInList points back toward the head and freqD forward toward the tail. The new
            // unit always becomes the tail, with freqD -1.
            if(h1 != headSlot[h]) {
                int k1 = ampA[h];
                nextInList[h1] = k1;
                if(k1 != -1)
                    freqD[k1] = h1;
            }
            freqD[h1] = -1;
            ampA[h] = h1;
        }
        return i6;
    }

    private static void setFocus(int s) {
        byte t = queueBytes[s];
        byte length = instrumentB[t];
        boolean goal = hasFlagBit(t, 65536);
        int j = nextInList[s];
        int k = freqD[s];
        // Neighbours, place and head/tail status are read before the clearing calls, so the
        // unlinking below does not depend on what those calls reset.
        boolean isFirst = headSlot[t] == s;
        boolean isLast = ampA[t] == s;
        int access = freqC[s];
        if(j != -1)
            freqD[j] = k;
        if(k != -1)
            nextInList[k] = j;
        levelData3[t]--;
        clearSlotData(s);
        resetSlot(s, false);
        
        if(levelData3[t] == 0) {
            //Queue is now empty
            decrementHeld(t);
            clearSlotEntry(t);
            // Emptying the controlled queue ends the level through resetLevel and skips the
            // alignment and combo updates.
            if(t == currentSlot) {
                currentSlot = -128;
                currentSlotIndex = -128;
                resetLevel(1);
                return;
            }
            if(length != 5) {
                // Each emptied queue adds 4 to alignment, capped at 16. Kind 5 queues add nothing.
                if(alignment < 16) {
                    alignment++;
                    alignment++;
                    alignment++;
                    alignment++;
                    if(alignment > 16)
                        alignment = 16;
                }
                if(length == 1 && goal)
                    comboCount++;
            }
        } else {
            //Queue NOT empty
            if(isFirst)
                headSlot[t] = (byte)k;
            if(t == currentSlot) {
                int l3 = toTile(0);
                int i6 = toTile(0);
                markDirtyRect(l3, l3, i6, i6);
            }
            if(isLast)
                ampA[t] = j;
            // Every unit behind the removed one moves up a place. Renumbering starts from the
            // removed unit's own place, so freqC stays 0 to count-1.
            if(k != -1) {
                int j7 = access;
                for(int i8 = k; i8 != -1; i8 = freqD[i8]) {
                    freqC[i8] = j7;
                    j7++;
                }

            }
        }
    }

    private static void decrementHeld(int s) {
        // Kinds 0 and 5 do not count toward cooldown.
        if(instrumentB[s] != 0 && instrumentB[s] != 5)
            cooldown--;
    }

    private static void resetGame() {
        finished = true;
        queueDefaultEvent();
        restartPending = true;
        animStep = 0;
        int i = levelData3[currentSlot];
        // Scores 25 per unit left in the controlled queue: 3 units give 75.
        updateScore(i * 25);
        cursorIndex = 71;
    }

    private static void resetLevel(int i) {
        finished = true;
        queueDefaultEvent();
        restartPending = true;
        animStep = 0;
        endState = 1;
        cursorIndex = 70;
    }

    private static boolean moveUnits(byte v, int c, int i, int j, byte h) {
        
        // Only the first unit takes the queue heading ampD[h]; the rest start at 384. The result
        // is false only when the first slot cannot be had, and later failed allocations are
        // skipped.
        byte s = (byte)allocSlot(h, v, i, j, ampD[h]);
        if(s == -1)
            return false;
        byte s1 = -1;
        // Runs c - 1 times, so c units are made in all.
        for(int k = c - 1; --k >= 0; ) {
            s1 = (byte)allocSlot(h, v, i, j, 384);
            if(s1 != -1) {
                int l;
                int i1;
                if(v == 0) { // kind 0 lines up behind the first unit
                    computePosition(s, s1, v == 0, false, true);
                    l = bestX;
                    i1 = bestY;
                } else {
                    // spread the others on a circle around the point, staying inside the level
                    l = i + indexOf2((k << 9) / c, 3072);
                    i1 = j + sinLookup((k << 9) / c, 3072);
                    // A point outside 0 to levelWidth*49152 or 0 to levelHeight*49152 falls back
                    // to the spawn point.
                    boolean inside = l >= 0 && l <= levelWidth * 49152 && i1 >= 0 && i1 <= levelHeight * 49152;
                    if(!inside) {
                        l = i;
                        i1 = j;
                    }
                }
                posX[s1] = l;
                posY[s1] = i1;
            }
        }

        return true;
    }

    private static void loadLevel(int i) {
        String s = "/levels";
        // Level i is read as entry i + 1.
        readEntryCount(s, i + 1, false);
        int j = 0;
        // Entry layout: a width byte, a height byte, then width*height bytes for iconMap followed
        // by as many for debugMap.
        levelWidth = levelData[j++];
        levelHeight = levelData[j++];
        int k = levelWidth * levelHeight;
        System.arraycopy(levelData, j, iconMap, 0, k);
        System.arraycopy(levelData, j + k, debugMap, 0, k);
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

    private static void buildLevelPath(int i) {
        levelIndex = i;
        String s = formatNumber(i);
        logBuffer.setLength(0);
        // A null first number leaves the path starting with the slash.
        if(s != null)
            logBuffer.append(s);
        logBuffer.append("/");
        logBuffer.append(formatNumber(maxTurns));
        levelPath = logBuffer.toString();
        cutsceneLoop = true;
    }

    private static void updateUnit(int i, int j, int k, int l) {
        posX[j] = k;
        posY[j] = l;
        byte i1 = tileAt(k, l);
        slotPhase[j] = i1;
        boolean flag = hasHistoryFlag(j, 2);
        boolean flag1 = isBlockingTile(i1);
        setHistoryFlag(j, 2, flag1, false);
        // Stepping on or off a blocking tile recomputes the velocity, since scheduleAt picks the
        // speed from history flag 2.
        if(flag != flag1)
            scheduleAt(instrumentB[i], j, heading[j]);
        int j1 = tileOffset(k);
        int k1 = tileOffset(l);
        
        boolean flag3 = hasHistoryFlag(j, 2);
        // Flag 4 is set when the unit is off blocking tiles and a tile one step left, right, up or
        // down shows 24.
        boolean flag2 = !flag3 && (tileAt(k - 49152, l) == 24
                || tileAt(k + 49152, l) == 24
                || tileAt(k, l - 49152) == 24
                || tileAt(k, l + 49152) == 24);
        setHistoryFlag(j, 4, flag2, false);
        if(i == currentSlot) {
            // The left neighbour counts only while the offset is under 36864 (three quarters of a
            // tile), the right one only while it is over 12288; the same holds vertically.
            boolean flag4 = j1 < 36864 && isBlockedAt(k - 49152, l, false)
                    || j1 > 12288 && isBlockedAt(k + 49152, l, false)
                    || k1 < 36864 && isBlockedAt(k, l - 49152, false)
                    || k1 > 12288 && isBlockedAt(k, l + 49152, false);
            setHistoryFlag(j, 128, flag4, false);
            if(flag4)
                lastBlockedTick[j] = tick;
            if(j == currentSlotIndex) {
                if(flag2 || tileAt(k + hintX, l + hintY) == 24) {
                    // The early returns leave history flag 256 as it was.
                    if(hasHistoryFlag(j, 1) || tick - decayB[j] <= 8 && clock.getElapsed() - cameraX2 >= 100)
                        return;
                    setHistoryFlag(j, 256, true, false);
                } else {
                    if(flag3)
                        return;
                    setHistoryFlag(j, 256, false, false);
                }
            } else {
                boolean flag5 = j != currentSlotIndex && hasHistoryFlag(currentSlotIndex, 4);
                // Other units of the controlled queue copy the focus unit's flag 4, unless they
                // stand on a blocking tile.
                setHistoryFlag(j, 4, flag5 && !flag3, false);
            }
        }
    }

    

    private static void initSlot(int s, int i, int j) {
        heading[i] = j;

        lastMoveTick[i] = tick;
        scheduleAt(s, i, j);
    }

    // speed depends on tile flag 2 and the unit kind
    private static void scheduleAt(int s, int i, int j) {
        // Speed per step is 4915 on a blocking tile for every kind. Otherwise it is 9830 for kind
        // 0, 4096 for kind 1 and 6144 for the rest.
        int k = hasHistoryFlag(i, 2) ? 4915 : s == 0 ? 9830 : s == 1 ? 4096 : 6144;
        int l = indexOf2(j, k);
        int i1 = sinLookup(j, k);
        phaseD[i] = l;
        phaseE[i] = i1;
        if(i == currentSlotIndex)
            if(k == 4915) {
                focusSpeedX = indexOf2(j, 9830);
                focusSpeedY = sinLookup(j, 9830);
            } else {
                focusSpeedX = l;
                focusSpeedY = i1;
            }
    }

    private static boolean isBetween(int goalX, int goalY, int aX, int aY, int bX, int bY, int asdf) {
        int dx = bX - aX, dy = bY - aY;
        if(goalX < 0) {
            dy += 4096;
            if(goalY < 0)
                dx -= 4096;
            else
                dx += 4096;
        }
        else {
            dy -= 4096;
            if(goalY < 0)
                dx -= 4096;
            else
                dx += 4096;
        }
        // With no horizontal difference no angle is taken, and the sign of dy against goalX
        // decides.
        if(dx == 0) {
            if(goalX > 0) {
                if(dy > 0)
                    return true;
                return false;
            }
            if(goalX < 0) {
                if(dy < 0)
                    return true;
                return false;
            }
            return false;
        }
        int dist1 = angleOf(dy, dx);
        if(goalX == 0) {
            if(goalY < 0) {
                if(dx > 0)
                    return true;
                return false;
            }
            if(dx < 0)
                return true;
            return false;
        }
        int dist2 = angleOf(goalY, goalX);
        if((dx > 0 && goalX > 0) || (dx < 0 && goalX < 0)) {
            if(dist1 > dist2)
                return true;
            return false;
        }
        if(dist1 < dist2)
            return true;
        return false;
    }

    private static void queueMove(byte a, int x, int y) {
        // Always records kind 8 with d of 0, stamped with the clock.
        addEvent((byte) 8, x, y, 0, clock.getElapsed());
    }

    // linear congruential step on the shared random state
    private static int nextRandom() {
        // By operator precedence the state becomes (lastEffectPos + 845421) XOR the constant. The
        // return is (state * multiplier + 11) masked to 31 bits, so it is never negative.
        lastEffectPos = lastEffectPos + 845421 ^ 0xdeece66d;
        return lastEffectPos * -554899859 + 11 & 0x7fffffff;
    }

    private static int addEvent(byte a, int b, int c, int d, int e) {
        int j = -1;
        // Events are only recorded in mode 22. Otherwise, or when all 16 entries are taken, -1
        // comes back.
        if(mode != 22)
            return -1;
        for(int k = 0; k < 16; k++)
            if(effectKinds[k] == -1) {
                j = k;
                break;
            }

        if(j == -1)
            return j;
        effectKinds[j] = a;
        buttonStates[j] = b;
        buttonHeld[j] = c;
        buttonRepeat[j] = d;
        buttonTimers[j] = e;
        buttonCodes[j] = tick * 70;
        return j;

        
    }

    private static void drawSparkle(int b8, int i, int j, int sprite) {
        int scale = sprite == 872393216 ? 1 : 0;
        int l = j % 512;

        // Adds a small wobble from j; l * 512 / 512 equals l.
        b8 += sinLookup(256 + l * 512 / 512, 4);
        i = i + sinLookup(l * 512 / 512, 4) + 24;

        // Every fifth tick the bright colour is white.
        int light_colour = tick % 5 == 0 ? 16777215 : scale != 0 ? 16768256 : 5592575;
        int num_dots = 40;
        int dot_size = 1;
        int dark_colour = scale != 0 ? 13412864 : 2293759;

        int dot_colour = light_colour;
        int sparkle_alpha = j;
        int range = 1024;
        int xRange = 24;
        int yRange = 24;
        int y = i;
        int x = b8;
        Graphics g = screenGraphics;
        // The scatter area shrinks as j grows: j = 0 gives 25 by 25, and j = 1024 gives 1 by 1.
        int xSpan = 1 + ((range - sparkle_alpha) * xRange) / range;
        int ySpan = 1 + ((range - sparkle_alpha) * yRange) / range;
        boolean pulse = mode == 22;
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
            int i4 = originX + (pulse ? randomBelow(xSpan) : 12);
            int j4 = originY + (pulse ? randomBelow(ySpan) : 12);
            drawDot(g, i4, j4, dot_size, dot_size);
        }
    }

    private static boolean isActive() {
        return active ? true : false;
    }

    private static void separateUnits(int i) {
        // Tests the position the mover is about to take: current plus pending delta.
        int px = hitCount + deltaX;
        int py = movedY + deltaY;
        int j;
        int k;
        int l;
        int i1;
        for(int s = 16; --s >= 0; ) {
            if(i != s && freqB[s] == -1) {
                byte t = queueBytes[s];
                // The focus unit of the controlled queue is skipped while it has history flag 1.
                if(t == currentSlot && s == currentSlotIndex && hasHistoryFlag(currentSlotIndex, 1))
                    continue;
                j = posX[s];
                k = posY[s];
                if(isWithin(px, py, j, k, 24576)) {
                    l = signum(px - j) << 12;
                    i1 = signum(py - k) << 12;
                    // Besides pushing 4096 apart on each axis, the mover sidesteps at right
                    // angles, one way for higher slots and the other for lower ones.
                    int j1 = s >= i ? i1 : -i1;
                    int k1 = s >= i ? -l : l;
                    deltaX += l + j1;
                    deltaY += i1 + k1;
                }
            }
        }

    }

    private static int pushUnit(byte t, int b8, boolean flying) {
        int orig1 = hitCount;
        int orig2 = movedY;
        // Returns 1 when the pending move is clear. Otherwise a new delta is chosen: -3 means a
        // unit was re-headed, while -4 and -2 mean the focus unit was stopped.
        if(isBlockedAt(orig1 + deltaX, orig2 + deltaY, flying)) {
            int move_speed = t != 1 ? 9830 : 4096;
            int start_angle = heading[b8];
            int left_angle = start_angle;
            int right_angle = start_angle;
            boolean blocked_left = isBlockedOffset(orig1, orig2, left_angle, move_speed, flying);
            boolean blocked_right = isBlockedOffset(orig1, orig2, right_angle, move_speed, flying);
            
            // turn both ways until one side is free
            for(int i1 = 512; --i1 >= 0 && blocked_left && blocked_right; blocked_right = isBlockedOffset(orig1, orig2, right_angle, move_speed, flying)) {
                left_angle = (left_angle + 512 + 1) % 512;
                right_angle = (right_angle + 512 - 1) % 512;
                blocked_left = isBlockedOffset(orig1, orig2, left_angle, move_speed, flying);
            }

            // Tiles are read at the blocked target before deltaX and deltaY are replaced below.
            int tx = toTile(orig1 + deltaX);
            int ty = toTile(orig2 + deltaY);
            byte display_tile = getDisplayTile(tx, ty);
            byte map_tile = getTile(tx, ty);

            int angle = !blocked_left ? left_angle : right_angle;
            deltaX = indexOf2(angle, move_speed);
            deltaY = sinLookup(angle, move_speed);
            // Any kind other than 0 just takes the new heading.
            if(t != 0) {
                initSlot(t, b8, angle);
                return -3;
            }
            if(b8 == currentSlotIndex) {
                // On tile 24 the focus unit stops instead of turning.
                if(display_tile == 24) {
                    deltaX = 0;
                    deltaY = 0;
                    return -4;
                }
                tx = toTile(posX[currentSlotIndex]);
                ty = toTile(posY[currentSlotIndex]);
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
                    initSlot(t, b8, angle);
                    return -3;
                }
        }
        return 1;
    }

    private static void nudgeUnit(int i, int j) {
        int j1 = tileOffset(i);
        // Within a quarter tile of the left edge, with a blocked tile to the left, the unit is
        // pushed 4096 right. The right edge mirrors this.
        if(j1 < 12288 && isBlockedAt(i - 49152, j, false))
            deltaX = deltaX + 4096;
        else
            if(j1 > 36864 && isBlockedAt(i + 49152, j, false))
                deltaX = deltaX - 4096;
    }

    private static void checkPath(int i, int j, int k) {
        // Walks the line from the target tile (j, k) toward the unit's tile, one step per tile on
        // the longer axis, including the target but not the unit's own tile. A 24 only marks
        // blockedByTile and the walk goes on. A passable tile or map tile 3 sets blockedByUnit and
        // stops the walk. When both tiles coincide nothing is checked and both flags stay false.
        blockedByTile = false;
        blockedByUnit = false;
        int l = toTile(posX[i]);
        int i1 = toTile(posY[i]);
        int j1 = l - j;
        int k1 = i1 - k;
        int l1 = signum(j1);
        int i2 = signum(k1);
        int j2 = abs(j1);
        int k2 = abs(k1);
        int j3;
        // Stepping along the longer axis keeps the divisor nonzero: k1 here, and j1 below, which
        // is zero only when its loop does not run.
        if(k2 > j2) {
            for(int l2 = k2; --l2 >= 0; ) {
                int i3 = j + (i2 * l2 * j1) / k1;
                int k3 = k + i2 * l2;
                byte h = getDisplayTile(i3, k3);
                if(h == 24) {
                    blockedByTile = true;
                } else
                    if(isPassableTile(h) || getTile(i3, k3) == 3) {
                        blockedByUnit = true;
                        return;
                    }
            }

        } else {
            j3 = j2;
            while(--j3 >= 0) {
                int j4 = j + l1 * j3;
                int l4 = k + (l1 * j3 * k1) / j1;
                byte h1 = getDisplayTile(j4, l4);
                if(h1 == 24)
                    blockedByTile = true;
                else
                    if(isPassableTile(h1) || getTile(j4, l4) == 3) {
                        blockedByUnit = true;
                        return;
                    }
            }

        }
    }

    private static boolean placeUnit(int s, int i, int j) {
        int k = toTile(i);
        int l = toTile(j);
        int i1 = tileCenter(k);
        int j1 = tileCenter(l);
        // Outside 6144 of the centre the unit moves a fifth of the way in, so 20000 from the
        // centre becomes 16000. Returns true only then.
        if(!isWithin(i1, j1, i, j, 6144)) {
            posX[s] = (i * 80 + i1 * 20) / 100;
            posY[s] = (j * 80 + j1 * 20) / 100;
            return true;
        } else {
            return false;
        }
    }

    private static void computePosition(int s, int s1, boolean leader, boolean b13, boolean s3) {
        int j = freqC[s1];
        // With b13 true the unit trails its direct predecessor: there is no sideways offset, and
        // it takes one step back along nextInList.
        int k = !b13 ? groupStart[j] : j;
        int l = j - (!b13 ? groupEnd[k] : j);
        int i1 = s1;
        int j1 = !b13 ? j - groupEnd[k - 1] : 1;
        while (--j1 >= 0 ) {
            i1 = nextInList[i1];
        }
        int k1 = posX[i1];
        int l1 = posY[i1];
        int i2;
        int j2;
        int k2;
        int l2;
        // Leaders use the velocity times 4 and pull back half of that. Others use it times 16 and
        // pull back an eighth. Either way the pull-back is two velocity steps.
        if(!leader)
            i2 = 4;
        else
            i2 = 2;
        j2 = phaseD[s] << i2;
        k2 = phaseE[s] << i2;
        if(s3) {
            k1 -= !leader ? j2 / 8 : j2 / 2;
            l1 -= !leader ? k2 / 8 : k2 / 2;
        }
        // The sideways spread is at right angles to the velocity, (-y, x) times l, less half a
        // step when not trailing.
        l2 = (-k2 * l - (!b13 ? -k2 / 2 : 0)) + k1;
        int i3 = (j2 * l - (!b13 ? j2 / 2 : 0)) + l1;
        bestX = l2;
        bestY = i3;
    }
}
