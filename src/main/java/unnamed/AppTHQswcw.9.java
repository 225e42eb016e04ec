package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    private static int frameCounter;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] angleTable = new int[72];
    private static final int[] keyBuffer = new int[16];
    private static TrackInfo[] sprites = new TrackInfo[20];
    private static int[] channelState = {0, 1, 0};
    private static int[] channelDefaults = {0, 1, 0};
    private static int selectedIndex;
    private static boolean paused;
    private static long startTime;
    private static int keyStates;
    private static int lastKey;
    private static boolean soundOn;
    private static int scrollOffset;
    private static int loadPhase;
    private static boolean muted;
    private static int hintCount;
    private static int coinCount;
    private static long elapsedTime;
    private static int bonus;
    private static int cursorX;
    private static int cursorY;
    private static int dirX;
    private static short[] entryFlags;
    private static int dirY;
    private static String playerName;
    private static int cameraX;
    private static String hintText;
    private static final Effect[] effects;
    private static char alignMode;
    private static int cameraY;
    private static int[] boxIndexes;
    private static int bulletCount;
    private static int ammo;
    private static int firstTableCount;
    private static int gridRows;
    private static Thread[] threads;
    private static String[] labels;
    private static Image[] images;
    private static volatile boolean running;
    private static byte[][] dialogLines;
    private static int[] dialogDelays;
    private static final Stopwatch clock;
    private static int mode;
    private static int[] keyMap;
    private static int[] bestTimes;
    private static int baseTime;
    private static boolean hasFocus;
    private static boolean gameOver;
    private static boolean frameDrawn;
    private static Effect activeMenu;
    private static boolean hudDirty;
    private static boolean isVibrating;
    private static int clipMin;
    private static int[] pathSteps;
    private static int bestX;
    private static int bestY;
    private static int mapWidth;
    private static int mapHeight;
    private static Graphics backBuffer;
    private static boolean cacheDirty;
    private static boolean fullRedraw;
    private static boolean areaRepaint;
    private static int bannerY;
    private static int bannerX;
    private static int clipMaxCol;
    private static int clipMaxRow;
    private static byte[] iconData;
    private static byte[] fogMap;
    private static long lastTickTime;
    private static int tileWidth;
    private static int tileHeight;
    private static StringBuffer logBuffer;
    private static StringBuffer textBuffer;
    private static boolean debugMode2;
    private static boolean demoMode;
    private static byte lastAxis;
    private static byte currentAxis;
    private static byte slotCount;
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
    private static byte[] eventType;
    private static int[] pathDirs;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static boolean hasKeyInput;
    private static int stageScore;
    private static byte colorIndex;
    private static int[] enemyCounts;
    private static int tick;
    private static boolean messageVisible;
    private static int bestScore;
    private static int nextScore;
    private static int itemIndex;

	private static void clearSelection2() {
	    if(activeMenu!=null) {
	        int level = activeMenu.getLevel();
	        if(clipMin!=level) {
	            // Slots 0 and 5 of keyMap are dropped before the new level is added, so a level
	            // change never leaves the old selection marked.
	            removeMoveTarget(keyMap[0]);
	            removeMoveTarget(keyMap[5]);
	            if(level!=-128) {
	                clipMin = level;
	                addMoveTarget(level);
	            } else {
	                clipMin=-128;
	                checkLevelComplete();
	            }
	            requestRedraw(true);
	        }
	    }
	}
	
    static final void checkLevelComplete() {
        if ( isVibrating ) return;
        byte[] workBuffer = dialogLines[mode];
        boolean found = false;
        int index, suffix;
        
	    // Walks the 72 cells of dialogLines[mode] (9 bytes of 8 bits). A set bit means cell
	    // index*8+bit takes part, so cell 10 is byte 1, bit 2.
	    mainLoop: for(index = 0; index < 9; index++) {
	        byte plane = workBuffer[index];
	        suffix = (index<<3);
	        for (int bit = 0; bit < 8; bit++) {
	            if ((plane & 1 << bit) != 0) {
	                // A rebuild is needed as soon as one cell's condition result and isMoveTarget
	                // disagree. One mismatch is enough, so the scan stops at the first.
	                if (!checkCondition(findLevelEntry(suffix)&0xff)) {
	                    if(isMoveTarget(suffix)) {
	                        found = true;
	                        break mainLoop;
	                    } 
	                } else if (!isMoveTarget(suffix)) {
	                    found = true;
	                    break mainLoop;
	                }
	            }
	            suffix++;
	        }
	    }
	    
	    // Targets are rebuilt from scratch rather than patched: clear, re-add both passes, then
	    // redraw.
	    if ( found ) {
	        clearMoveTargets();
	        applyPendingMoves();
	        requestRedraw( true );
	    }
	}
	
    private static final int findLevelEntry(int cell) {
        // The lookup key packs the cell into the high 16 bits and mode into the low ones. For
        // example, mode 2 and cell 10 give 0xA0002. The key stays unique only while mode fits in
        // 16 bits.
        cell = mode | cell << 16;
        int tableId = 4;
        int size = entryFlags[tableId]&0xffff;
        int foundPos = -1;
        for(int idx=0; idx<size; idx++) {
            if ( readEntry( tableId, idx, 0) == cell ) {
                foundPos = idx;
                break;
            }
        }
        // A missing entry yields 0, which callers still pass through checkCondition.
        if (foundPos == -1 )
            return 0;
        return readEntry( tableId, foundPos, 1 );
    }
    
    // First pass adds the type-2 targets, second pass the others.
    private static final void applyPendingMoves() {
        boolean found = true;
        do {
            byte[] workBuffer = dialogLines[mode];
            for(int index = 0; index < 9; index++) {
                byte plane = workBuffer[index];
                int suffix = (index << 3);
                for (int i = 0; i < 8; i++) {
                    if ((plane & 1 << i) != 0) {
                        boolean target = readEntry( 1, suffix, 0 ) == 2;
                        if((found && target) || (!found && !target)) {
                            if (checkCondition(findLevelEntry(suffix)&0xff)) {
                                addMoveTarget(suffix);
                            }
                        }
                    }
                    suffix++;
                }
            }
            if ( !found ) break;
            int tmp;
            // Between the passes, a positive delay for this mode is clamped to the number of
            // type-2 targets just added, minus one. For example, with 3 added a delay of 5 becomes
            // 2.
            if( (tmp=dialogDelays[mode]) >0 && tmp > baseTime-1 ) dialogDelays[mode]=baseTime-1;
            found = false;
        } while( true );
        // Forcing the -128 sentinel first means clearSelection2 acts only when the menu holds a
        // real level. With no level it does not call back into checkLevelComplete.
        clipMin = -128;
        clearSelection2();
    }
    
    /**
     * Type-2 targets go into a list in bestTimes, counted by baseTime. Every other type keeps one
     * target in keyMap[type], replacing any earlier one.
     */
    private static void addMoveTarget( int target ) {
        int type = 0;
        if((type=readEntry(1, target, 0))==2) {
            bestTimes[baseTime++]=target;
            return;
        }
        keyMap[type] = target;
    }
    
    private static void removeMoveTarget( int target ) {
        // -128 marks an empty keyMap slot, so removing it does nothing.
        if(target==-128) return;
        int type = 0;
        if((type=readEntry(1, target, 0))==2) {
            for(int idx=0; idx<baseTime; idx++) {
                if(bestTimes[idx]==target) {
                    // Removes only the first match by shifting the tail left; the last array cell
                    // keeps a stale copy beyond baseTime.
                    System.arraycopy( bestTimes, idx+1, bestTimes, idx, bestTimes.length - (idx+1) );
                    baseTime--;
                    return;
                }
            }
            return;
        }
        keyMap[type] = -128;
    }
    
    private static final boolean isMoveTarget( int target ) {
        int type = 0;
        if((type=readEntry(1, target, 0))==2) {
            boolean found = false;
            for(int i=0; i<baseTime; i++) {
                if(bestTimes[i]==target) {
                    found = true;
                    break;
                }
            }
            if ( !found) return true;
        } else {
            if ( keyMap[type] == target ) return true;
        }
        return false;
    }
    
    /**
     * Empties the type-2 list and sets every keyMap slot to the -128 sentinel.
     */
    private static final void clearMoveTargets() {
        baseTime = 0;
        for(int index=0; index<keyMap.length; index++) keyMap[index]=-128;
    }

	    /**
	     * On failure the slot is left untouched; on success flag 4 is set without recording its
	     * tick.
	     */
	    private static boolean moveBox(int slot, int pattern, boolean ignored, boolean pickRandom) {
	        int findBestMove;
	        if ((findBestMove = findBestMove(pattern, false, pickRandom, posX[headSlot[slot]], posY[headSlot[slot]])) != -1) {
	            initSlot(instrumentB[slot], headSlot[slot], findBestMove);
	            setFlagBit(slot, 4, true, false);
	            return true;
	        }
	        return false;
	    }
	    
	    /**
	     * Searches an 11x11 tile window around the start position. It returns a direction bucket
	     * toward the chosen tile's centre, or -1 if no box tile qualifies. The chosen tile is also
	     * left in bestX and bestY.
	     */
	    private static int findBestMove(int pattern, boolean markedOnly, boolean pickRandom, int fromX, int fromY) {
	        int tileX = toTile(fromX);
	        int tileY = toTile(fromY);
	        if (pickRandom) {
	            Stopwatch.random.setSeed(abs((int) System.currentTimeMillis()));
	        }
	        int bestDistance = Integer.MAX_VALUE;
	        bestX = -1;
	        bestY = -1;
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
	                            if (bestX == -1 || randomInt(5) == 0) {
	                                bestX = x;
	                                bestY = y;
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
	                                bestX = x;
	                                bestY = y;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        if (bestX != -1 && bestY != -1) {
	            return computeDistanceBucket(tileCenter(bestX) - fromX, tileCenter(bestY) - fromY);
	        }
	        return -1;
	    }
    
	

    private static byte getTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 0;
        return fogMap[y * mapWidth + x];
    }
    
    /**
     * Unlike getTile there is no bounds check, so x and y must lie inside the map.
     */
    private static void setTile( int x, int y, byte plane, boolean force ) {
        fogMap[y * mapWidth + x] = plane;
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
     * Columns go into bannerY and clipMaxCol, rows into bannerX and clipMaxRow. Each call
     * overwrites the previous rectangle rather than extending it.
     */
    private static void markDirtyRect(int x1, int x2, int y1, int y2) {
        cacheDirty = true;
        areaRepaint=true;
        bannerY = x1;
        clipMaxCol = x2;
        bannerX = y1;
        clipMaxRow = y2;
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
                int theme = decodeIndex(bestScore);
                // A theme value other than 0, 1 or 2 leaves the previous colour in effect.
                if (isSpecialTheme()) gc.setColor(3883601);
                else if (theme == 2) gc.setColor(2190485);
		        else if (theme == 0) gc.setColor(3022871);
		        else if (theme == 1) gc.setColor(2965283);
                drawCellFrame(gc, offsetX, offsetY, 24, 24);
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
        // Bit 7 of iconData is stripped here.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 25;
        return (byte) (iconData[y * mapWidth + x]&127);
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
			return isBlockedAt(px + indexOf2(angle, radius), py + sinLookup(angle, radius), softBlock);
	    }

    private static void drawTileSprite(Graphics gc, int frame, int x, int y, int transform) {
        // Each theme owns 9 consecutive frames, and special themes use the block at 27. For
        // example, theme 2 with frame 26 draws frame 44.
        if (isSpecialTheme()) drawFrameAt(gc, frame + 27, x, y, transform);
        else drawFrameAt(gc, frame + decodeIndex(bestScore) * 9, x, y, transform);
    }

    private static boolean isSpecialTheme() {
        return bestScore == 7 || bestScore == 14 || bestScore == 3;
    }
    
    /**
     * Only tokens 0 and 1 are replaced. The shared logBuffer makes this non-reentrant.
     */
    private static String buildMessage(int id, String param1, String param2, String param3, String param4, String param5) {
        logBuffer.setLength(0);
        logBuffer.append(getString(id));
        if (param1 != null) replaceTokens(logBuffer, 0, param1);
        if (param2 != null) replaceTokens(logBuffer, 1, param2);
        return logBuffer.toString();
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
    private static int detectDeviceType(boolean ignored) {
        if (checkCapabilityOne(false)) return 1;
        if (checkCapabilityFour(false)) return 4;
        if (checkCapabilityTwo(false)) return 8;
        if (checkCapabilityFive(false)) return 2;
        return 0;
    }
    
    /**
     * Same bits as detectDeviceType, but combined, so diagonal input can set two bits.
     */
    private static int getFeatureMask(boolean ignored) {
        int i = 0;
        if (checkCapabilityOne(false)) i = 1;
        if (checkCapabilityFour(false)) i |= 4;
        if (checkCapabilityTwo(false)) i |= 8;
        if (checkCapabilityFive(false)) i |= 2;
        return i;
    }

    private static boolean checkCapabilityFour(boolean ignored) {
        return isKeyDown(6) || isKeyPressedBit(56);
    }

    private static boolean checkCapabilityOne(boolean ignored) {
        return isKeyDown(1) || isKeyPressedBit(50);
    }
    private static boolean checkCapabilityTwo(boolean ignored) {
        return isKeyDown(2) || isKeyPressedBit(52);
    }
    
    private static boolean checkCapabilityFive(boolean ignored) {
        return isKeyDown(5) || isKeyPressedBit(54);
    }

    /**
     * 8 is the MIDP FIRE game action and 53 is KEY_NUM5.
     */
    private static boolean isFloorOrTarget(int key) {
        return mapGameAction(key) == 8 || key == 53;
    }
    
    /**
     * An event is queued only for a present sprite whose height is 1. debugMode2 is cleared either
     * way; playMusic sets it again.
     */
    private static void addEntry ( int index, int limit, int tickBudget ) {
		if ( sprites[index] != null && sprites[index].getHeight() == 1 ) {
			queueEvent( 2, index, 70, tickBudget );
		}
		debugMode2 = false;
	}

    private static void playMusic(int ignored) {
		queueEvent( 5, 63, 0, 1000 );
		debugMode2 = true;
	}
	
	private static void flushInput() {
		addEntry( 1, 70, 1000 );
	}
	
    private void updateDemoState() {
        if (demoMode) {
            showDemoEnd();
        }
    }
    
    
    private static void showDemoEnd() {
        if (demoMode) {
			showTextAndMenu( getString(124), loadSaveState() != null );
			drawLayoutRect( Layout.layoutRect17, Layout.layoutRect13, Layout.layoutRect12, 0, 0, true, false, -1 );
        }
    }

        
    private String getDemoUrl() {
        String value = this.getAppProperty("Demo-Mode-Game-Url");
        // getAppProperty returns null when the descriptor lacks the key.
        if ( value == null ) value = "N/A";
        return buildMessage( 105, value, null, null, null, null );
    }
    
	private static void initSoundTable() {
		lastAxis = (byte)channelState[1];
	}
	
	private static void resetState() {
		initSoundTable();
		gridRows = 0;
		colorIndex = 0;
	}
	
	/**
	 * Maps a position to the range holding it when ranges lie end to end. For example, lengths
	 * {3,4,5} and position 5 give 1. A position past the total gives -1.
	 */
	private static int findIndexInRanges(int startPos, int rangeCount, byte[] boundsX, boolean unused) {
		int remaining = startPos;
		for (int i = 0; i < rangeCount; i++) {
			int limit = boundsX[i];
			if (remaining < limit) {
				return i;
			}
			remaining -= limit;
		}
		return -1;
	}
	
	private static int computeDistanceBucket(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		
		int mag = dy < 0 ? -dy : dy;
		int bucket;
		if (dx >= 0) {
			bucket = 64 - bitLength(scaleRatio(dx - mag, dx + mag));
		} else {
			bucket = 192 - bitLength(scaleRatio(dx + mag, mag - dx));
		}
		
		// The zero vector maps to 0. Right-pointing vectors centre on 64 and left-pointing ones on
		// 192, and negative dy is mirrored as 512 minus the bucket.
		return dy < 0 ? 512 - bucket : bucket;
	}
	
	private static void resetBoardState() {
		hasKeyInput = false;
		messageVisible = false;
		bestScore = 0;
		nextScore = 0;
		
		// Only the first slotCount counters are cleared.
		int i = slotCount;
		while (--i >= 0) {
			enemyCounts[i] = 0;
		}
		
		formatNumber2(0);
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
		eventType[id] = (byte)-128;
		pathDirs[id] = 0;
	}
	
	private static void clearSlotData(int id) {
		// Every int slot here stores a byte-cast value: (byte)255 is -1, so the cleared marker is
		// -1, not 255, and freqB gets -128.
		freqB[id] = (byte)-128;
		queueBytes[id] = (byte)255;
		freqC[id] = (byte)255;
		freqD[id] = (byte)255;
		nextInList[id] = (byte)255;
		heading[id] = (byte)255;
		lastMoveTick[id] = (byte)255;
		phaseD[id] = 0;
		phaseE[id] = 0;
		slotPhase[id] = (byte)255;
		decayA[id] = 0;
		decayB[id] = 0;
		decayC[id] = 0;
		decayE[id] = -1;
		decayD[id] = 0;
		decayF[id] = 0;
	}
	
	/**
	 * bit is a mask, not a position: 4 sets bit 2. The tick is recorded only when checkChanged is
	 * set and the bit actually flips.
	 */
	private static void setFlagBit(int id, int bit, boolean value, boolean checkChanged) {
		boolean oldBit = (ampB[id] & bit) != 0;
		if (value) {
			ampB[id] |= bit;
		} else {
			ampB[id] &= ~bit;
		}
		if (checkChanged && oldBit != value) {
			ampC[id] = tick;
		}
	}
	
	private static boolean hasFlagBit(int id, int bit) {
		return (ampB[id] & bit) != 0 ? true : false;
	}
	
	private static void setHistoryFlag(int id, int bit, boolean value, boolean trackTiming) {
		boolean oldBit = (decayA[id] & bit) != 0;
		if (value) {
			decayA[id] |= bit;
		} else {
			decayA[id] &= ~bit;
		}
		if (trackTiming && oldBit != value) {
			decayB[id] = tick;
		}
	}
	
	private static boolean hasHistoryFlag(int id, int bit) {
		return (decayA[id] & bit) != 0 ? true : false;
	}
	
	private static void resetSlot(int listIndex, boolean setDefaultStack) {
		if (setDefaultStack) {
			drawOrder[listIndex] = listIndex;
		}
		
		posX[listIndex] = 0;
		posY[listIndex] = 0;
	}
	
	private static void clearSlotEntry(int i) {
		instrumentB[i] = (byte)-1;
		headSlot[i] = (byte)-1;
		boxFlags[i] = (byte)-128;
		envelopeA[i] = 0;
		envelopeB[i] = 0;
		envelopeC[i] = 0;
		envelopeD[i] = 0;
		levelData3[i] = (byte)-1;
		ampA[i] = (byte)-1;
		ampB[i] = 0;
		ampC[i] = 0;
	}
	
	/**
	 * Takes the highest-numbered free slot (boxFlags == -128) and returns -1 when all 16 are in
	 * use. config must not be -128, or the slot would still read as free.
	 */
	private static int allocateSlot(byte type, byte config, byte value, int param1, int param2, byte state, int param3) {
		int i = -1;
		int j = 0xF;
		while (true) {
			if (j >= 0) {
				if (boxFlags[j] == -128) {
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
		
		// Only types other than 0 and 5 raise cooldown, which decayValue then uses to scale values
		// down.
		if ((255 & type) != 0 && (255 & type) != 5) {
			cooldown++;
		}
		
		boxFlags[i] = config;
		instrumentB[i] = type;
		// -2 marks allocated but not yet assigned, distinct from -1 for a cleared slot.
		headSlot[i] = (byte)-2;
		envelopeA[i] = param1;
		envelopeB[i] = param2;
		envelopeC[i] = param1;
		envelopeD[i] = param2;
		levelData3[i] = state;
		ampA[i] = (byte)-2;
		ampB[i] = 0;
		ampC[i] = 0;
		ampD[i] = param3;
		
		return i;
	}
	
	private static byte decayValue(byte i, byte i2) {
		if ((255 & i) == 0 || (255 & i) == 5) {
			return i2;
		}
		// For example, value 8 with cooldown 4 gives 8*12/16 = 6. Once cooldown reaches 16 the
		// result is clamped to 1.
		return (byte)max(1, i2 * (16 - cooldown) / 16);
	}

}
