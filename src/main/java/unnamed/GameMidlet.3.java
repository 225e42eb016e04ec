package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    private static GameMidlet instance;
    private static int mainState;
    private static Graphics screenGraphics;
    private static int displayWidth;
    private static int displayHeight;
    private static int keyStates;
    private static int[] angleTable = new int[72];
    private static final int[] labelOffsets = new int[147];
    private static int[] keyBuffer = new int[129];
    private static int pressedKey;
    private static int menuIndex;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int originX;
    private static int originY;
    private static String statusText;
    private static short[] valueTable;
    private static char lastChar;
    private static int score;
    private static int highScore;
    private static int timeLeft;
    private static int bonusValue;
    private static int pauseTimer;
    private static byte[][] levelData;
    private static final Randomizer randomizer;
    private static int gameState;
    private static int pendingState;
    private static int queuedState;
    private static boolean soundOn;
    private static boolean vibraOn;
    private static boolean paused;
    private static int animSprite;
    private static int animLength;
    private static int animDirections;
    private static int animDelay;
    private static int mapCols;
    private static int mapRows;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static int lastFirstCol;
    private static int lastFirstRow;
    private static boolean backgroundDirty;
    private static boolean fullRedraw;
    private static boolean areaRepaint;
    private static int dirtyMinCol;
    private static int dirtyMinRow;
    private static int dirtyMaxCol;
    private static int dirtyMaxRow;
    private static byte[] tileFlags;
    private static byte[] scriptData;
    private static long statusRect;
    private static int visibleCols;
    private static int visibleRows;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static boolean throwHit;
    private static byte selectedOption;
    private static byte[] missionFirstLevel;
    private static int playerType;
    private static int playerIndex;
    private static byte[] typeKinds;
    private static int[] typeHeadings;
    private static int[] unitStates;
    private static byte[] unitTypes;
    private static int[] unitHeadings;
    private static int[] unitVelX;
    private static int[] unitVelY;
    private static int[] unitAnimStart;
    private static int[] unitHeights;
    private static byte[] objectKinds;
    private static int[] objectSprites;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static int cursorX;
    private static int cursorY;
    private static int health;
    private static int maxHealth;
    private static String buttonLabel;
    private static boolean showDebugInfo;
    private static byte[] effectTypes;
    private static int[] effectStart;
    private static int[] effectPosX;
    private static int[] effectPosY;
    private static int[] effectData;
    private static int[] effectSeeds;
    private static int randomSeed;
    private static boolean playerMoving;
    private static int cameraX;
    private static int cameraY;
    private static int scaledCursorX;
    private static int scaledCursorY;
    private static char[] counterChars;
    private static byte damageCounter;
    private static int healthLevel;
    private static int throwTargetX;
    private static int throwTargetY;
    private static int throwStartFrame;
    private static String panelLabel;
    private static int frame;
    private static int effectFrame;
    private static int currentLevel;
    private static int throwOffsetY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int aimOriginX;
    private static int aimOriginY;
    private static boolean counterDirty;
    private static boolean panelDirty;
    private static boolean buttonDirty;

    private static void renderGame() {
        // After a layout change the whole screen is cleared before anything is drawn.
        if (isLayoutChanged()) {
            updateLayout();
            fillScreen(0);
        }
        // Camera coordinates are in world units, and the view is centred on them.
        int left = toPixels(cameraX) - viewWidth / 2;
        int top = toPixels(cameraY) - viewHeight / 2;
        clipTo(viewX, viewY, viewWidth, viewHeight);
        int width = viewWidth;
        int height = viewHeight;
        Graphics screen = screenGraphics;
        // Redraw the parts of the wrapping tile cache that scrolled into view or changed
        if (backgroundDirty) {
            if (backgroundImage == null) {
                // The cache is created once as a square the size of the larger cache side and
                // filled black, so undrawn tiles show as black.
                int size = maxOf(backgroundWidth, backgroundHeight);
                backgroundImage = Image.createImage(size, size);
                backgroundGraphics = backgroundImage.getGraphics();
                backgroundGraphics.setColor(0);
                fillRect(backgroundGraphics, 0, 0, size, size);
            }
            backgroundDirty = false;
            int firstCol = left / 24;
            int firstRow = top / 24;
            int maxCol = mapCols - 1;
            int visibleLastCol = firstCol + visibleCols - 1;
            // Clamped so that no column or row past the map's edge is drawn.
            int lastCol = maxCol < visibleLastCol ? maxCol : visibleLastCol;
            int maxRow = mapRows - 1;
            int visibleLastRow = firstRow + visibleRows - 1;
            int lastRow = maxRow < visibleLastRow ? maxRow : visibleLastRow;
            // This redraws only tiles inside the dirty rectangle that are also in view. Tiles
            // outside the view are not redrawn here.
            if (areaRepaint) {
                areaRepaint = false;
                for (int row = firstRow; row <= lastRow; row++) {
                    // Tiles are 24 pixels and the cache wraps. With a backgroundHeight of 192, row
                    // 9 lands at 216 % 192 = 24.
                    int tileY = row * 24 % backgroundHeight;
                    for (int col = lastCol; col >= firstCol; col--) {
                        int tileX = col * 24 % backgroundWidth;
                        if (col >= dirtyMinCol && col <= dirtyMaxCol && row >= dirtyMinRow && row <= dirtyMaxRow) {
                            drawTile(backgroundGraphics, col, row, tileX, tileY);
                        }
                    }
                }
            }
            if (fullRedraw) {
                fullRedraw = false;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tileY = row * 24 % backgroundHeight;
                    for (int col = lastCol; col >= firstCol; col--) {
                        int tileX = col * 24 % backgroundWidth;
                        drawTile(backgroundGraphics, col, row, tileX, tileY);
                    }
                }
            } else {
                // Incremental scroll: only the rows above and below the previous frame's visible
                // block are drawn, then the columns left and right of it. This relies on
                // lastFirstCol and lastFirstRow still holding the previous call's values.
                for (int row = firstRow; row < lastFirstRow; row++) {
                    drawTileRow(firstCol, lastCol, row, row * 24 % backgroundHeight);
                }
                for (int row = lastFirstRow + visibleRows; row <= lastRow; row++) {
                    drawTileRow(firstCol, lastCol, row, row * 24 % backgroundHeight);
                }
                for (int col = lastFirstCol - 1; col >= firstCol; col--) {
                    drawTileColumn(firstRow, lastRow, col, col * 24 % backgroundWidth);
                }
                for (int col = lastCol; col >= lastFirstCol + visibleCols; col--) {
                    drawTileColumn(firstRow, lastRow, col, col * 24 % backgroundWidth);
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
        int offsetX = left % backgroundWidth;
        int offsetY = top % backgroundHeight;
        int wrapX = backgroundWidth - offsetX;
        int wrapY = backgroundHeight - offsetY;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screen.drawImage(backgroundImage, -offsetX, -offsetY, 20);
        if (wrapY < height) {
            screen.drawImage(backgroundImage, -offsetX, wrapY, 20);
        }
        if (wrapX < width) {
            screen.drawImage(backgroundImage, wrapX, -offsetY, 20);
            if (wrapY < height) {
                screen.drawImage(backgroundImage, wrapX, wrapY, 20);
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
                if (unitStates[index] != -128) {
                    byte type = unitTypes[index];
                    byte kind = typeKinds[type];
                    boolean hasFlag2 = hasTypeFlag(type, 2);
                    boolean hasFlag1 = hasTypeFlag(type, 1);
                    int unitX = posX[index];
                    int unitY = posY[index];
                    int screenX = toPixels(unitX) - left;
                    int screenY = toPixels(unitY) - top;
                    boolean unitFlag2 = hasUnitFlag(index, 2);
                    boolean hidden = hasUnitFlag(index, 8);
                    int animFrame = frame - unitAnimStart[index];
                    // Sprite 13 is drawn at the ground point before the body, so the body is
                    // painted over it.
                    drawSprite(screen, 13, screenX, screenY);
                    // Unit flag 1 counts as active only if the type lacks flag 32. Such a type
                    // gets the spark drawing below instead.
                    boolean active = hasUnitFlag(index, 1) && !hasTypeFlag(type, 32);
                    int sprite = -1;
                    int length = -1;
                    int directions = -1;
                    if (kind == 0) {
                        boolean moving = hasUnitFlag(index, 4);
                        if (!hidden) {
                            if (hasUnitFlag(index, 32)) {
                                sprite = 18;
                                length = 56;
                            } else if (index == playerIndex && moving && !unitFlag2 && active && inputState(false) == 0 && gameState == 22) {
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
                            } else if (active || index == playerIndex && playerMoving) {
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
                    animLength = length;
                    animDirections = directions;
                    animDelay = 2;
                    if (animSprite != -1) {
                        // Sprite 15 runs one frame ahead on even-numbered units, so neighbouring
                        // units do not step in lockstep.
                        if (animSprite == 15 && (index & 1) == 0) {
                            animFrame++;
                        }
                        // Kind-1 units whose type has flag 1 face the heading stored on the type
                        // rather than their own.
                        int heading = hasTypeFlag(type, 1) && kind == 1 ? typeHeadings[type] : unitHeadings[index];
                        int frameCount = animLength / animDirections;
                        // Each sprite holds one block of frameCount frames per direction, and
                        // heading runs 512 to a full turn. With 8 directions and length 32,
                        // frameCount is 4, and a heading of 100 selects block (132 * 8) / 512 = 2,
                        // which is frames 8 to 11.
                        int frameIndex = animFrame / animDelay % frameCount + frameCount * ((heading + 32) * animDirections / 512);
                        // The body is raised by the unit's height, converted to pixels, while the
                        // ground sprite stays at screenY.
                        int spriteY = screenY - toPixels(unitHeights[index]);
                        drawSpriteFrame(screen, animSprite, screenX, spriteY, frameIndex);
                        if (hasTypeFlag(type, 32)) {
                            // Electric sparks around the unit
                            randomSeed = unitX * unitY + frame;
                            int sparkWidth = 10 - (nextRandom() % 10 >> 4);
                            int sparkHeight = 33 - (nextRandom() % 33 >> 2);
                            int segments = 8;
                            int angle = 160;
                            int lineX = screenX + nextRandom() % 3;
                            int lineY = spriteY + (sparkHeight >> 2) + nextRandom() % 3 - (sparkHeight >> 2);
                            while (--segments >= 0) {
                                // Starting at 160 and stepping 32 over 8 segments, the bolt traces
                                // half a turn of an ellipse.
                                int pointX = screenX + cosScale(angle, cosScale(sinScale((frame << 5) + (index << 6), 512), sparkWidth >> 1));
                                int pointY = spriteY + sinScale(angle, sparkHeight >> 1) - (sparkHeight >> 1);
                                int nextX = pointX + nextRandom() % 3;
                                int nextY = pointY + nextRandom() % 3;
                                screen.setColor(64511);
                                drawLine(screen, lineX, lineY, nextX, nextY);
                                screen.setColor(16777215);
                                // A white copy one pixel to the left thickens the bolt.
                                drawLine(screen, lineX - 1, lineY, nextX - 1, nextY);
                                lineX = nextX;
                                lineY = nextY;
                                angle += 32;
                            }
                            int sparks = 4;
                            int sparkColor = blendColor(16777215, 64511, nextRandom() & 0xff);
                            screen.setColor(sparkColor);
                            while (--sparks >= 0) {
                                int random = nextRandom();
                                int dx = cosScale(random, sparkWidth >> 1);
                                int dy = sinScale(random, sparkHeight >> 1);
                                drawLine(screen, screenX + dx, spriteY - 11 + dy, screenX + (dx - 1 + nextRandom() % 3),
                                        spriteY - 11 + (dy - 1 + nextRandom() % 3));
                            }
                        }
                    }
                    if (!hidden && !isCutscene()) {
                        Randomizer.random.setSeed(frame);
                        if (hasFlag2) {
                            drawUnitExtras(screen, left, top, screenX, screenY, index, true, false);
                        }
                        if (hasFlag1) {
                            drawUnitExtras(screen, left, top, screenX, screenY, index, false, true);
                        }
                    }
                }
                continue;
            }
            int objectIndex = index - 16;
            byte objectKind;
            if ((objectKind = objectKinds[objectIndex]) != -128) {
                int screenX = toPixels(posX[index]) - left;
                int screenY = toPixels(posY[index]) - top;
                int objectSprite;
                if ((objectSprite = objectSprites[objectIndex]) != -1) {
                    if (objectSprite == -1) {
                        drawSprite(screen, objectSprite, screenX, screenY);
                        if (objectKinds[objectIndex] == 4 && frame % 8 < 4) {
                            drawSpriteFrame(screen, -1, screenX, screenY, 0);
                        }
                        continue;
                    }
                    drawSpriteFrame(screen, objectSprite, screenX, screenY, frame / 2);
                    continue;
                }
                if (objectKind >= 1 && objectKind <= 3) {
                    // Pulsing ring
                    int pulse = frame % 12;
                    screen.setColor(65535);
                    int maxSize = objectKind == 2 ? 48 : 24;
                    // The pulse angle goes from 0 to 117 over 12 frames, just short of a quarter
                    // turn. The ring therefore grows towards maxSize and then restarts.
                    int ringWidth = sinScale((pulse << 7) / 12, maxSize);
                    // The ring is 7/8 as tall as it is wide.
                    int ringHeight = ringWidth * 7 / 8;
                    int ringX = screenX - ringWidth / 2;
                    int ringY = screenY - ringHeight / 2;
                    drawArc(screen, ringX, ringY, ringWidth, ringHeight, 0, 360);
                    // Four copies offset by one pixel make the outline thicker.
                    drawArc(screen, ringX - 1, ringY, ringWidth, ringHeight, 0, 360);
                    drawArc(screen, ringX + 1, ringY, ringWidth, ringHeight, 0, 360);
                    drawArc(screen, ringX, ringY - 1, ringWidth, ringHeight, 0, 360);
                    drawArc(screen, ringX, ringY + 1, ringWidth, ringHeight, 0, 360);
                }
            }
        }
        screen = screenGraphics;
        // Thrown item: in flight for 8 frames, then it lands and hits the units in range
        int thrower;
        // A throwStartFrame of -1 means no throw is in progress.
        if (throwStartFrame != -1 && (thrower = playerIndex) != -128) {
            int startX = posX[thrower] + (unitVelX[thrower] << 2);
            int startY = posY[thrower] + (unitVelY[thrower] << 2) + throwOffsetY;
            int elapsed;
            if ((elapsed = frame - throwStartFrame) < 8) {
                // The arc spans most of a half turn over the 8 flight frames. At elapsed 4 the
                // angle is 128, a quarter turn, which is the peak of the upward lift.
                int arc = -sinScale((elapsed << 8) / 8, 49152);
                int flightX = interpolate(startX, throwTargetX, elapsed, 8);
                int flightY = arc + interpolate(startY, throwTargetY, elapsed, 8);
                int dotX = toPixels(flightX) - left;
                int dotY = toPixels(flightY) - top - 12;
                screen.setColor(0);
                fillRect(screen, dotX - 1, dotY - 1, 3, 3);
            } else {
                int targetX = throwTargetX;
                int targetY = throwTargetY;
                scaledCursorX = cursorX / 4;
                scaledCursorY = cursorY / 4;
                spawnBlast((byte) 0, targetX, targetY, 0, randomizer.next());
                throwHit = false;
                int hitX = throwTargetX;
                int hitY = throwTargetY;
                int blastMode = 0;
                // blastMode is fixed at 0 here, so the range is always 147456.
                int range = blastMode == 0 ? 147456 : 344064;
                int unit = 16;
                while (--unit >= 0) {
                    byte unitType = unitTypes[unit];
                    // Only units in state -1 are hit, and never those of the player's type or
                    // those carrying unit flag 8.
                    if (unitStates[unit] == -1 && unitType != playerType && !hasUnitFlag(unit, 8)
                            && isWithinRange(hitX, hitY, posX[unit], posY[unit], range)) {
                        // A kind-3 unit survives its first blast: that blast only sets type flag
                        // 16384. Later blasts, which find the flag already set, go on to hit it.
                        if (typeKinds[unitType] == 3) {
                            if (!hasTypeFlag(unitType, 16384) && blastMode != 2) {
                                setTypeFlag(unitType, 16384, true, false);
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
        if (!isCutscene()) {
            int player = playerIndex;
            int playerX = posX[player];
            int playerY = posY[player];
            screen = screenGraphics;
            int aimX = toPixels(playerX) - left;
            int aimY = toPixels(playerY) - top - 12;
            boolean steady = hasUnitFlag(player, 1);
            int heading = unitHeadings[player];
            // The two aim lines are spread 42 apart when flag 1 is set and 85 apart otherwise,
            // centred on the heading.
            int spread = steady ? 42 : 85;
            drawAimLine(screen, aimX, aimY, steady, 72, heading - spread / 2);
            drawAimLine(screen, aimX, aimY, steady, 72, heading + spread / 2);
            // One of the three arrows lights at a time, moving every 4 frames.
            int litArrow = frame / 4 % 3;
            computeAimOrigin(heading, 72, aimX, aimY);
            int dx = cosScale(heading, 72);
            int dy = sinScale(heading, 72);
            int arrow = 3;
            while (--arrow >= 0) {
                // The arrows sit at 1/16, 3/16 and 5/16 of the 72-unit direction vector past the
                // aim origin.
                int distance = (arrow << 1) + 1;
                drawSpriteFrame(screen, litArrow == arrow ? 10 : 9, aimOriginX + distance * dx / 16,
                        aimOriginY + distance * dy / 16, (heading + 16 + 128 << 4) / 512);
            }
            int currentHealth = health;
            // maxHealth must not be zero. Below 72 percent there is one dot per 18 percent, plus
            // one; for example, 30 percent gives 30 / 18 + 1 = 2 dots. At 0 health no dots are
            // shown.
            int percent = currentHealth * 100 / maxHealth;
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
            if (healthStep < healthLevel) {
                healthLevel = healthStep;
                if (damageCounter > 0) {
                    damageCounter--;
                }
            } else if (healthStep > healthLevel) {
                healthLevel = healthStep;
            }
            int dotColor;
            int dotSize;
            // At 3 dots or fewer, the dots grow and blink every two frames.
            if (healthStep > 3) {
                dotColor = 65535;
                dotSize = 2;
            } else {
                dotColor = (frame / 2 & 1) == 0 ? 16733525 : 16768477;
                dotSize = 3;
            }
            int dot = healthStep;
            while (--dot >= 0) {
                // The dots are centred opposite the heading (plus 256, a half turn) and spaced 15
                // apart. The added 512 keeps the value non-negative before % 512. With 3 dots and
                // a heading of 0, the angles are 241, 256 and 271.
                int angle = (heading + 512 + 256 + dot * 15 - (healthStep - 1) * 15 / 2) % 512;
                int offsetDotX = cosScale(angle, 72);
                int offsetDotY = sinScale(angle, 72);
                int dotX = aimX + offsetDotX;
                int dotY = aimY + offsetDotY;
                // A darker copy one pixel down and right is drawn first, so the dot shows over any
                // background.
                drawDot(screen, dotX + 1, dotY + 1, -1437248171, dotSize);
                drawDot(screen, dotX, dotY, dotColor, dotSize);
            }
        }
        screen = screenGraphics;
        int effectTime = frame * 70;
        for (int effect = 0; effect < 16; effect++) {
            if (effectTypes[effect] != -1) {
                // Shift binds looser than minus, so the whole time difference is scaled by 1024.
                // Dividing by the duration then gives progress in 1024ths. For example, 1400 time
                // units into a 2000-long effect gives 1400 * 1024 / 2000 = 716.
                int elapsed = effectTime - effectStart[effect] << 10;
                int duration;
                switch (effectTypes[effect]) {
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
                    int drawX = toPixels(effectPosX[effect]) - left;
                    int drawY = toPixels(effectPosY[effect]) - top;
                    switch (effectTypes[effect]) {
                        case 0:
                            {
                                randomSeed = effectSeeds[effect];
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
                                        if ((lift = sinScale(fade >> 1, 24)) < 0) {
                                            lift = -lift;
                                        }
                                        fillRect(screen, drawX + sinScale(random, radius), drawY + cosScale(random, radius) - lift, 2, 2);
                                    } else {
                                        randomSeed++;
                                    }
                                    screen.setColor(puffColor);
                                    int size = (progress * (nextRandom() % 24) >> 10) + 12;
                                    fillCircle(screen, drawX - (size >> 1) + ((nextRandom() % 48 - 12) * (progress + 512) >> 10),
                                            drawY - (size >> 1) + ((progress * -36 >> 8) * ((nextRandom() & 0x7f) + 127) >> 8),
                                            size, size);
                                }
                                // Sprite 21 is shown only for steps 0 to 5.
                                if (step >= 0 && step < 6) {
                                    drawSpriteFrame(screen, 21, drawX, drawY, step);
                                }
                                if (gameState == 22) {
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
                                int start = effectSeeds[effect];
                                int age = effectFrame - start;
                                randomSeed = start + effect;
                                int dx = cosScale(angle, progress * 24 >> 9);
                                int dy = sinScale(angle, progress * 24 >> 9);
                                // Sprite 22 plays frames 0 to 3 over ages 0 to 7, and the flash
                                // plays frames 0 to 3 over ages 0 to 3.
                                if (age <= 7) {
                                    drawSpriteFrame(screen, 22, drawX + (dx << 1), drawY + (dy << 1), age >> 1);
                                    if (withFlash && age < 4) {
                                        drawSpriteFrame(screen, 23, drawX + dx, drawY + dy, age);
                                    }
                                }
                                break;
                            }
                        case 6:
                            {
                                randomSeed = effectSeeds[effect] + effect;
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
                            drawFlash(drawX, drawY, progress, 866844671);
                            break;
                        case 9:
                        case 10:
                            drawFlash(drawX, drawY, progress, 872393216);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (effectTypes[effect]) {
                        case 3:
                        case 11:
                            // When types 3 and 11 end, bit 0x80 is cleared on the tile that
                            // effectData indexes.
                            tileFlags[effectData[effect]] &= 0x7f;
                            break;
                        default:
                            break;
                    }
                    // Setting the type to -1 frees the slot for reuse.
                    effectTypes[effect] = -1;
                }
            }
        }
        // The world clip ends here, and the HUD parts below draw outside the view.
        restoreClip();
        // Each HUD part is redrawn only while its dirty flag is set. The flag is cleared
        // afterwards, so each part is redrawn once per change.
        if (panelDirty) {
            screenGraphics.setColor(0);
            int boxWidth = maxOf(13, 0);
            int boxHeight = maxOf(15, 0);
            fillRect(screenGraphics, Layout.panelX + Layout.panelWidth / 2 - boxWidth / 2,
                    Layout.panelY + Layout.panelHeight / 2 - boxHeight / 2, boxWidth << 1, boxHeight + 2);
            setClipRect(Layout.panelRect, 0, 0);
            fillScreen(0);
            restoreClip();
            drawSprite(screenGraphics, 11, Layout.panelX + Layout.panelWidth / 2, Layout.panelY + Layout.panelHeight / 2);
            drawText(1, panelLabel, Layout.panelTextX, Layout.barY + Layout.barHeight / 2, 6);
            panelDirty = false;
        }
        if (buttonDirty) {
            setClipRect(Layout.buttonRect, 0, 0);
            fillScreen(0);
            restoreClip();
            Graphics buttonGraphics = screenGraphics;
            drawSprite(buttonGraphics, 60, Layout.buttonX + Layout.buttonWidth / 2, Layout.buttonY + Layout.buttonHeight / 2 - 1);
            screenGraphics.setColor(0);
            fillRect(buttonGraphics, Layout.buttonTextX + 5 - 4, Layout.barY, 5, Layout.barHeight);
            drawText(1, buttonLabel, Layout.buttonTextX + 5, Layout.barY + Layout.barHeight / 2, 6);
            buttonDirty = false;
        }
        if (counterDirty) {
            setClipRect(Layout.counterRect, 0, 0);
            fillScreen(0);
            restoreClip();
            // The x position is the counter's right edge.
            drawChars(1, screenGraphics, counterChars, 0, 6, Layout.counterX + Layout.counterWidth, Layout.barY + Layout.barHeight / 2, 10);
            counterDirty = false;
        }
        if (showDebugInfo) {
            setClipRect(statusRect, 0, 0);
            int mission = missionOf(currentLevel);
            byte firstLevel = missionFirstLevel[mission];
            // The level number within the mission is counted from that mission's first level.
            drawTextLine(1, new StringBuffer().append("Mission: ").append(mission).append("(").append(currentLevel - firstLevel).append(")  Level: ")
                    .append(currentLevel).toString(), 33);
            restoreClip();
        }
    }
}
