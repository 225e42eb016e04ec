package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    private static GameMidlet instance;
    private static int stateValue1;
    private static int stateValue2;
    private static int stateValue3;
    private static int stateValue4;
    private static int[] intTable = new int[72];
    protected static final Object[] objectSlots = new Object[20];
    private static int[] toggleSequence = {0, 1, 0};
    private static int[] toggleSequence2 = {0, 1, 0};
    private static boolean stateFlag1;
    private static int stateValue5;
    private static int keyHoldStart;
    private static int keyPressTime;
    private static byte[][] byteTables;
    private static int stateValue6;
    private static int stateValue7;
    private static final Effect[] effects;
    private static int stateValue8;
    private static int stateValue9;
    private static int stateValue10;
    private static int stateValue11;
    private static int controlScheme;
    private static int stateValue12;
    private static final Stopwatch stopwatch;
    private static int nextState;
    private static boolean stateFlag2;
    private static boolean stateFlag3;
    private static Effect currentEffect;
    private static int[] intBuffer;
    private static int moveOriginX;
    private static int moveOriginY;
    private static int moveDeltaX;
    private static int moveDeltaY;
    private static int lastDeltaX;
    private static int lastDeltaY;
    private static int stepX;
    private static int stepY;
    private static int leaderTargetX;
    private static int leaderTargetY;
    private static Image offscreen;
    private static byte[] byteBuffer;
    private static boolean levelInProgress;
    private static byte byteState1;
    private static byte byteState2;
    private static int playerGroup;
    private static int playerUnit;
    private static int remainingCount;
    private static byte[] groupState;
    private static byte[] groupType;
    private static byte[] groupLeader;
    private static int[] groupGoalX;
    private static int[] groupGoalY;
    private static int[] groupX;
    private static int[] groupY;
    private static byte[] groupSize;
    private static int[] groupFirstUnit;
    private static int[] groupAngle;
    private static int[] groupAngleToPlayer;
    private static int[] unitSlot;
    private static byte[] unitGroup;
    private static int[] unitFollowDelay;
    private static int[] nextInGroup;
    private static int[] nextTeamUnit;
    private static int[] unitAngle;
    private static int[] unitTurnTick;
    private static int[] unitStepX;
    private static int[] unitStepY;
    private static int[] unitStateTick;
    private static int[] unitRecoil;
    private static int[] unitWander;
    private static int[] unitLastHitTick;
    private static int[] unitHeight;
    private static int[] unitFromX;
    private static int[] unitFromY;
    private static int[] unitToX;
    private static int[] unitToY;
    private static int[] unitX;
    private static int[] unitY;
    private static int facingX;
    private static int facingY;
    private static int alertRate;
    private static int[] fireInterval;
    private static int turnStart;
    private static int viewAngle;
    private static int coneLeftX;
    private static int coneLeftY;
    private static int coneRightX;
    private static int coneRightY;
    private static int spottedTick;
    private static int alertMeter;
    private static boolean allyEngaged;
    private static int threatLevel;
    private static boolean stopUpdate;
    private static int alertMax;
    private static int levelIndex;
    private static int levelCount;
    private static boolean levelActive;
    private static int currentKeys;
    private static int previousKeys;
    private static int forwardStartTick;
    private static boolean sightPartial;
    private static boolean sightBlocked;
    private static boolean playerBlocked;
    private static int targetX;
    private static int targetY;
    private static boolean screenReady;
    private static int viewX;
    private static int viewY;
    private static int shakeX;
    private static int shakeY;
    private static int lastTurnDir;
    private static int throwX;
    private static int throwY;
    private static int throwTick;
    private static boolean throwDone;
    private static int alertTick;
    private static int grenadeCount;
    private static int frameCount;
    private static int updateCount;
    private static int phase;
    private static int spawnRange;
    private static int activeRange;
    private static int pendingScreen;

    /**
     * One game update. It runs the groups first, then the followers, the camera, the shooter check
     * and the alert meter. stopUpdate is tested between phases so that a stopped update does no
     * further work.
     */
    private static void loadLevel() {
        if (stopUpdate) {
            return;
        }
        // While the level is inactive and a screen is pending, the update only requests state 72.
        if (!levelActive && pendingScreen != -1) {
            screenReady = false;
            nextState = 72;
            return;
        }
        // frameCount advances only when elapsedTime() exceeds 200, while updateCount counts every
        // call. All the tick-based timers below use frameCount.
        if (elapsedTime() > 200) {
            frameCount++;
        }
        updateCount++;
        // resetGame may replace playerUnit, so the camera at line 610 follows the unit that was
        // the player when this update began.
        int playerAtStart = playerUnit;
        if (levelIndex == levelCount || phase == 10 && remainingCount <= 0) {
            resetGame();
        }
        // resetGame runs between the two stopUpdate tests, so the second test is needed before any
        // per-group work.
        if (stopUpdate) {
            return;
        }
        int player = playerUnit;
        int turn;
        if ((turn = dirX(getFeatureMask(false))) != 0) {
            if (controlScheme == 1) {
                turn = -turn;
            }
            // Reversing the turn direction snaps the view to the unit's angle, so the view does
            // not sweep back from the other side.
            if (turn != lastTurnDir) {
                viewAngle = unitAngle[playerUnit];
            }
            lastTurnDir = turn;
            int holdStart;
            // A key press newer than turnStart restarts the turn ramp from keyHoldStart.
            if (keyPressTime > turnStart) {
                turnStart = holdStart = keyHoldStart;
            } else {
                holdStart = turnStart;
            }
            // turning speed grows with how long the key has been held
            int turnSpeed = sinLookup(90 * min(stopwatch.getElapsed() - holdStart, 600) / 600, 25);
            // Angles use 512 units per full turn. Adding 512 before % keeps the result
            // non-negative, since Java's % takes the sign of the dividend. For example, (5 + 512 -
            // 10) % 512 = 507.
            initSlot(0, player, (unitAngle[player] + 512 + turn * turnSpeed) % 512);
        }
        boolean playerMoving = hasHistoryFlag(player, 1);
        int targetAngle = unitAngle[playerUnit];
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
        coneLeftX = indexOf2(viewAngle - halfCone, 245760);
        coneLeftY = sinLookup(viewAngle - halfCone, 245760);
        coneRightX = indexOf2(viewAngle + halfCone, 245760);
        coneRightY = sinLookup(viewAngle + halfCone, 245760);
        allyEngaged = false;
        threatLevel = 0;
        // Both update loops walk 16 slots, and -128 marks an empty slot. Group state 0 drives the
        // player, 2 an active group, and 1 a group waiting to spawn.
        for (int group = 0; group < 16; group++) {
            byte state;
            if ((state = groupState[group]) != -128) {
                // The result is used as a facing angle toward the player in the initSlot calls
                // below.
                groupAngleToPlayer[group] = computeDistanceBucket(unitX[playerUnit] - groupX[group],
                        unitY[playerUnit] - groupY[group]);
                groupUpdate: {
                    if (state == 0) {
                        if (isActive()) {
                            setHistoryFlag(playerUnit, 1, false, true);
                        } else {
                            int unit;
                            if (!hasHistoryFlag(unit = playerUnit, 8)) {
                                int startX = unitX[unit];
                                int startY = unitY[unit];
                                int pushResult = 1;
                                if (hasHistoryFlag(unit, 32)) {
                                    int elapsed;
                                    // A throw keeps flag 32 for 14 frames. The grenade leaves
                                    // once, after frame 7, 20 facing units ahead. It is guarded by
                                    // throwTick == -1.
                                    if ((elapsed = frameCount - unitStateTick[unit]) >= 14) {
                                        setHistoryFlag(unit, 32, false, true);
                                    } else if (throwTick == -1 && elapsed > 7) {
                                        setStatusText(grenadeCount - 1);
                                        throwDone = false;
                                        throwTick = frameCount;
                                        throwX = unitX[playerUnit] + facingX * 20;
                                        throwY = unitY[playerUnit] + facingY * 20;
                                    }
                                } else {
                                    // A throw starts only when no grenade is in flight and some
                                    // remain.
                                    if (throwTick == -1 && (isKeyDown(8) || isKeyPressedBit(53)) && grenadeCount > 0) {
                                        setHistoryFlag(unit, 32, true, true);
                                    } else {
                                        int keys = getFeatureMask(false);
                                        previousKeys = currentKeys;
                                        currentKeys = keys;
                                        moveOriginX = startX;
                                        moveOriginY = startY;
                                        moveDeltaX = 0;
                                        moveDeltaY = 0;
                                        if (keys == 0) {
                                            nudgeUnit(startX, startY);
                                        }
                                        if ((keys & 1) != 0) {
                                            moveDeltaX += unitStepX[unit];
                                            moveDeltaY += unitStepY[unit];
                                            // forwardStartTick is set only on the frame the
                                            // forward bit goes down, and it feeds the squad ramp
                                            // at line 557.
                                            if ((previousKeys & 1) == 0) {
                                                forwardStartTick = frameCount;
                                            }
                                        } else if ((keys & 4) != 0) {
                                            // Backing up moves at half the forward step. Forward
                                            // wins when both bits are set.
                                            moveDeltaX -= unitStepX[unit] / 2;
                                            moveDeltaY -= unitStepY[unit] / 2;
                                        }
                                        lastDeltaX = moveDeltaX;
                                        lastDeltaY = moveDeltaY;
                                        if (moveDeltaX != 0 || moveDeltaY != 0) {
                                            if ((pushResult = pushUnit((byte) 0, unit, hasHistoryFlag(unit, 256))) < 0) {
                                                viewAngle = unitAngle[playerUnit];
                                            }
                                            updateUnit(group, unit, moveOriginX + moveDeltaX, moveOriginY + moveDeltaY);
                                        }
                                    }
                                    int newX = unitX[unit];
                                    int newY = unitY[unit];
                                    boolean moved = newX != startX || newY != startY;
                                    setHistoryFlag(unit, 1, moved, true);
                                    // pushResult stays 1 when no move was tried, so only this
                                    // update's -2 marks the player blocked.
                                    playerBlocked = pushResult == -2;
                                    // Every 50th frame while the player stands still, a random
                                    // squad member starts wandering. Seeding with frameCount makes
                                    // the pick repeat for the same frame.
                                    if (!moved && frameCount % 50 == 0 && stopwatch.getElapsed() - keyHoldStart > 2000) {
                                        Stopwatch.random.setSeed(frameCount);
                                        int steps = randomBelow(groupSize[unitGroup[unit]]);
                                        int member = unit;
                                        for (; steps > 0; steps--) {
                                            member = nextInGroup[member];
                                        }
                                        if (unitWander[member] == 0) {
                                            unitWander[member] = (randomBelow(200) & 1) == 0 ? 32 : -32;
                                        }
                                    }
                                    int tileX = toTile(newX);
                                    int tileY = toTile(newY);
                                    byte tile;
                                    // Because && binds tighter than ||, tile 25 is taken only with
                                    // fewer than 3 grenades, while tile 42 is always taken.
                                    if ((tile = getTile(tileX, tileY)) != 0 && tile == 25 && grenadeCount < 3 || tile == 42) {
                                        if (tile == 25) {
                                            queueMove((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            setStatusText(3);
                                            setTile(tileX, tileY, (byte) 49, true);
                                        } else if (tile == 42) {
                                            queueMove((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            updateScore(25);
                                            buildLevelPath(levelIndex + 1);
                                            setTile(tileX, tileY, (byte) 0, true);
                                            releaseSlot(tileCenter(tileX), tileCenter(tileY), (byte) 3);
                                        }
                                        if (levelIndex != levelCount) {
                                            levelInProgress = false;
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
                                initSlot(1, leader, (unitAngle[leader] + 64) % 512);
                                if (frameCount - alertTick > 200) {
                                    initSlot(1, leader, groupAngle[group]);
                                    setFlagBit(group, 32, false, true);
                                }
                                alerted = true;
                            } else {
                                alerted = false;
                            }
                            if (!alerted) {
                                int leaderX = unitX[leader];
                                int leaderY = unitY[leader];
                                moveOriginX = leaderX;
                                moveOriginY = leaderY;
                                moveDeltaX = 0;
                                moveDeltaY = 0;
                                int tileX = toTile(leaderX);
                                int tileY = toTile(leaderY);
                                // When the leader fails both checks, the group goes back to state
                                // 1. That lets it respawn at groupX/groupY once the check at line
                                // 452 passes. A leader of -2 also stops line 467 from reading the
                                // removed leader.
                                if (!isPathClear(viewX, viewY, leaderX, leaderY, activeRange) && !isInBounds(leaderX, leaderY)) {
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
                                    groupFirstUnit[group] = -2;
                                } else {
                                    int playerX = unitX[playerUnit];
                                    int playerY = unitY[playerUnit];
                                    // Beyond the 491520 check, the leader only turns toward the
                                    // player.
                                    if (!isPathClear(playerX, playerY, leaderX, leaderY, 491520)) {
                                        initSlot(1, leader, groupAngleToPlayer[group]);
                                    } else {
                                        boolean engaged = false;
                                        boolean near = isPathClear(playerX, playerY, leaderX, leaderY, 245760);
                                        if (near) {
                                            if (!allyEngaged) {
                                                // Only one ally per update can gain flag 16, and its
                                                // target is saved in targetX/targetY for line 670.
                                                // After an ally is found, the loop keeps clearing
                                                // flag 16 on the remaining allies. Once allyEngaged
                                                // is true, later near groups skip the scan and just
                                                // add to threatLevel.
                                                for (int ally = groupFirstUnit[playerGroup]; ally != -1; ally = nextTeamUnit[ally]) {
                                                    if (!hasHistoryFlag(ally, 8)) {
                                                        setHistoryFlag(ally, 16, false, false);
                                                        if (!allyEngaged) {
                                                            checkPath(ally, tileX, tileY);
                                                            // An ally counts as engaged when sight is not
                                                            // blocked. Partial sight is enough only when the
                                                            // ally is moving (flag 1) or lacks flag 4.
                                                            if (!sightBlocked && (!sightPartial || hasHistoryFlag(ally, 1)
                                                                    || !hasHistoryFlag(ally, 4))) {
                                                                allyEngaged = true;
                                                                setHistoryFlag(ally, 16, true, false);
                                                                targetX = leaderX;
                                                                targetY = leaderY;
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
                                        if (near && isPathClear(playerX, playerY, leaderX, leaderY, 147456)) {
                                            initSlot(1, leader, (groupAngleToPlayer[group] + 256) % 512);
                                        } else if (hasFlagBit(group, 128)) {
                                            // With flag 128, the leader switches every 25 frames
                                            // between facing its goal and facing the player.
                                            initSlot(1, leader,
                                                    frameCount % 50 < 25 ? computeDistanceBucket(groupGoalX[group] - unitX[leader],
                                                            groupGoalY[group] - unitY[leader]) : groupAngleToPlayer[group]);
                                        } else {
                                            // inFireRange holds between the 196608 check and the
                                            // 344064 check. The closer 147456 case has already
                                            // been handled at line 356.
                                            boolean inFireRange = near && !isPathClear(playerX, playerY, leaderX, leaderY, 196608)
                                                    && isPathClear(playerX, playerY, leaderX, leaderY, 344064);
                                            boolean canSee = false;
                                            if (inFireRange) {
                                                checkPath(playerUnit, tileX, tileY);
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
                                                    if (isArrowTile(tile = getTile(toTile(leaderX), toTile(leaderY)))) {
                                                        // Arrow tiles map to eighth turns of the 512-unit
                                                        // circle. Tile 6 gives 0, and tile 7 gives 512 * 1 /
                                                        // 8 = 64.
                                                        int arrowAngle = 512 * (tile - 6) / 8;
                                                        if (unitAngle[leader] != arrowAngle) {
                                                            if (handleTileEvent(leader, leaderX, leaderY)) {
                                                                interrupted = true;
                                                            } else {
                                                                initSlot(groupType[unitGroup[leader]], leader, arrowAngle);
                                                                interrupted = false;
                                                            }
                                                        } else {
                                                            interrupted = false;
                                                        }
                                                    } else if (tile == 5) {
                                                        if (!hasFlagBit(group, 8)) {
                                                            if (handleTileEvent(leader, leaderX, leaderY)) {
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
                                                    if ((!hasHistoryFlag(leader, 1) || frameCount % 200 == 0)
                                                            && !moveBox(group, 2, false, false)) {
                                                        initSlot(1, leader, groupAngleToPlayer[group]);
                                                        setFlagBit(group, 4, false, false);
                                                    }
                                                }
                                            } else if (canSee) {
                                                if (near && isPathClear(playerX, playerY, leaderX, leaderY, 98304)) {
                                                    if (frameCount - unitTurnTick[leader] > 5) {
                                                        // Up close, the leader sweeps a full turn every 50
                                                        // frames, but turns at most every 6 frames. For
                                                        // example, frame 25 of the cycle gives (25 << 9) /
                                                        // 50 = 256, a half turn.
                                                        initSlot(1, leader, (frameCount % 50 << 9) / 50);
                                                    }
                                                } else if (inFireRange) {
                                                    initSlot(1, leader, groupAngleToPlayer[group]);
                                                }
                                            } else {
                                                if (moveBox(group, 2, false, false)) {
                                                    setFlagBit(group, 4, true, false);
                                                } else {
                                                    initSlot(1, leader, groupAngleToPlayer[group]);
                                                    setFlagBit(group, 4, false, false);
                                                }
                                            }
                                        }
                                        nudgeUnit(leaderX, leaderY);
                                        moveDeltaX += unitStepX[leader];
                                        moveDeltaY += unitStepY[leader];
                                        if (moveDeltaX != 0 || moveDeltaY != 0) {
                                            separateUnits(leader);
                                            pushUnit((byte) 1, leader, false);
                                            updateUnit(group, leader, moveOriginX + moveDeltaX, moveOriginY + moveDeltaY);
                                        }
                                        int newX = unitX[leader];
                                        int newY = unitY[leader];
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
                        if (isPathClear(viewX, viewY, spawnX, spawnY, spawnRange)) {
                            byte size = groupSize[group];
                            groupSize[group] = 0;
                            byte type = groupType[group];
                            // While tryMove runs, the group is marked -3 with size 0. On failure
                            // both values are restored to state 1 and the old size, so the spawn
                            // is tried again on a later update. On success the state becomes type
                            // + 1.
                            groupState[group] = -3;
                            if (tryMove(type, size, spawnX, spawnY, (byte) group)) {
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
                    groupAngle[group] = unitAngle[leaderUnit];
                }
            }
        }
        int unit = 16;
        while (--unit >= 0 && !stopUpdate) {
            if (unitSlot[unit] != -128) {
                byte group = unitGroup[unit];
                byte leader = groupLeader[group];
                byte type = groupType[group];
                int startX = unitX[unit];
                int startY = unitY[unit];
                moveOriginX = startX;
                moveOriginY = startY;
                moveDeltaX = 0;
                moveDeltaY = 0;
                stepX = 0;
                stepY = 0;
                if (type == 0) {
                    int leaderX = unitX[leader];
                    int leaderY = unitY[leader];
                    // Type-0 followers that fail both checks snap onto the leader and skip the
                    // rest of this update.
                    if (!isPathClear(startX, startY, leaderX, leaderY, 737280) && !isInBounds(startX, startY)) {
                        unitX[unit] = leaderX;
                        unitY[unit] = leaderY;
                        continue;
                    }
                }
                if (hasHistoryFlag(unit, 8)) {
                    int elapsed;
                    // The flag-8 arc ends after 3 frames, and setFocus is called on that slot.
                    // Flag 64 uses an arc height four times as high.
                    if ((elapsed = frameCount - unitStateTick[unit]) >= 3) {
                        setFocus(unit);
                        continue;
                    }
                    boolean high = hasHistoryFlag(unit, 64);
                    int height = sinLookup((elapsed << 8) / 10, high ? 49152 : 12288);
                    int x = interpolateLinear(unitFromX[unit], unitToX[unit], elapsed, 10);
                    int y = interpolateLinear(unitFromY[unit], unitToY[unit], elapsed, 10);
                    unitHeight[unit] = height;
                    updateUnit(group, unit, x, y);
                    continue;
                }
                if (unit != leader) {
                    if (hasFlagBit(group, 32)) {
                        // Followers spin with an alerted group and do not move.
                        initSlot(type, unit, (unitAngle[unit] + 64) % 512);
                        continue;
                    }
                    follow: {
                        if (unitRecoil[unit] > 0) {
                            int angle = unitAngle[unit];
                            int speed = type == 1 ? 6144 : 2457;
                            moveDeltaX = indexOf2(angle, speed);
                            moveDeltaY = sinLookup(angle, speed);
                            unitRecoil[unit]--;
                        } else {
                            boolean leaderMoving;
                            if (leaderMoving = hasHistoryFlag(leader, 1)) {
                                // Leader movement cancels any wander in progress.
                                unitWander[unit] = 0;
                            } else {
                                int wander;
                                int wanderLeft;
                                if ((wanderLeft = abs(wander = unitWander[unit])) != 0) {
                                    // Wandering counts unitWander from ±32 toward 0, one per
                                    // update. The follower turns only on the even counts 32, 30
                                    // and 2. A positive start turns -64, -64, then +64, a net -64,
                                    // and a negative start mirrors this. The follower takes no
                                    // step while wandering.
                                    if ((wanderLeft & 1) == 0 && (wanderLeft <= 3 || wanderLeft >= 29)) {
                                        int newAngle = (512 + unitAngle[unit]
                                                + 64 * (wanderLeft <= 16 ? -1 : 1) * (wander > 0 ? -1 : 1)) % 512;
                                        unitAngle[unit] = newAngle;
                                    }
                                    unitWander[unit] = wander > 0 ? wander - 1 : wander + 1;
                                    break follow;
                                }
                            }
                            int goalX;
                            int goalY;
                            if (leaderMoving) {
                                boolean playerSquad;
                                boolean urgent = (playerSquad = group == playerGroup)
                                        && (hasHistoryFlag(playerUnit, 128) || frameCount - unitLastHitTick[unit] < 10);
                                updateLeaderTarget(leader, unit, playerSquad, urgent, false);
                                goalX = leaderTargetX;
                                goalY = leaderTargetY;
                            } else {
                                goalX = unitX[leader];
                                goalY = unitY[leader];
                            }
                            if (isPathClear(goalX, goalY, startX, startY, leaderMoving ? 1 : 245760)) {
                                moveDeltaX = 0;
                                moveDeltaY = 0;
                            } else {
                                int weight;
                                if (group == playerGroup) {
                                    // Player-squad followers ease in after forward is pressed. The
                                    // weight climbs 0, 6, 13, 20 over the frames after
                                    // forwardStartTick, and each unit's start is delayed by
                                    // unitFollowDelay / 3, so the squad starts moving one after
                                    // another.
                                    weight = max(0, 20 * min(3, max(0, frameCount - forwardStartTick - unitFollowDelay[unit] / 3)) / 3);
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
                                moveDeltaX = dx;
                                moveDeltaY = dy;
                            }
                            stepX = moveDeltaX;
                            stepY = moveDeltaY;
                        }
                    }
                    separateUnits(unit);
                    if (pushUnit(type, unit, type == 0) < 0) {
                        // A blocked push gives a follower 2 frames of recoil along its own angle.
                        // Type 1 gets 0, so it never recoils this way.
                        unitRecoil[unit] = type == 1 ? 0 : 2;
                    }
                    if (hasHistoryFlag(leader, 1)) {
                        nudgeUnit(startX, startY);
                    }
                    updateUnit(group, unit, moveOriginX + moveDeltaX, moveOriginY + moveDeltaY);
                    setHistoryFlag(unit, 1, moveDeltaX != 0 || moveDeltaY != 0, true);
                    int newAngle;
                    if (stepX == 0 && stepY == 0) {
                        // Idle followers re-face on one frame in 20, offset by unit * 2 so they do
                        // not all turn together. Wanderers never re-face here.
                        if (unitWander[unit] != 0 || (frameCount + (unit << 1)) % 20 != 0) {
                            continue;
                        }
                        newAngle = group == playerGroup && spottedTick != -1 ? viewAngle : unitAngle[leader];
                    } else {
                        // While backing up (key bit 4), the player's squad keeps the player's
                        // facing instead of facing its own step.
                        newAngle = group == playerGroup && (getFeatureMask(false) & 4) != 0 ? unitAngle[playerUnit]
                                : computeDistanceBucket(stepX, stepY);
                    }
                    unitAngle[unit] = newAngle;
                    unitTurnTick[unit] = frameCount;
                }
            }
        }
        if (stopUpdate) {
            return;
        }
        int viewUnit = playerAtStart;
        // The camera leads by 4x the facing vector. Shake applies to one update only, and is then
        // cleared.
        setViewOffset(unitX[viewUnit] + (facingX << 2) + shakeX, unitY[viewUnit] + (facingY << 2) + shakeY, false);
        shakeX = 0;
        shakeY = 0;
        int current = playerUnit;
        int playerX = unitX[current];
        int playerY = unitY[current];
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
                    int memberX = unitX[member];
                    int memberY = unitY[member];
                    // enemy is close and inside the player's view cone
                    if (!hasHistoryFlag(member, 8) && isPathClear(playerX, playerY, memberX, memberY, 245760)
                            && isBetween(coneLeftX, coneLeftY, playerX, playerY, memberX, memberY, 4096)
                            && !isBetween(coneRightX, coneRightY, playerX, playerY, memberX, memberY, 4096)) {
                        checkPath(member, playerTileX, playerTileY);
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
                spottedTick = frameCount;
            } else if (groupType[shooterGroup] != 3) {
                int interval = fireInterval[groupType[unitGroup[shooter]] - 1];
                // Partial sight slows firing. The interval is 4x when the shooter has flag 4,
                // otherwise 2x when the player does. An interval of 20 becomes 80 or 40.
                if (sightPartial) {
                    if (hasHistoryFlag(shooter, 4)) {
                        interval <<= 2;
                    } else if (hasHistoryFlag(current, 4)) {
                        interval <<= 1;
                    }
                }
                if (frameCount - spottedTick >= interval) {
                    moveUnit(shooter, unitX[current], unitY[current], false);
                    spottedTick = frameCount;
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
            alertMeter = clamp(alertMeter + 2, 0, alertMax);
        } else {
            alertMeter = clamp(alertMeter - threatLevel * alertRate / 2, 0, alertMax);
        }
        // When the meter empties, the engaged ally fires at the saved target. The meter refills
        // only if the squad has more than one member. A lone player therefore triggers this on
        // every update while it stays at 0.
        if (alertMeter == 0) {
            for (int ally = groupFirstUnit[playerGroup]; ally != -1; ally = nextTeamUnit[ally]) {
                if (hasHistoryFlag(ally, 16)) {
                    moveUnit(ally, targetX, targetY, false);
                    if (groupSize[playerGroup] > 1) {
                        alertMeter = alertMax;
                    }
                    return;
                }
            }
        }
    }
}
