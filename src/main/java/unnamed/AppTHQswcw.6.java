package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {

    /**
     * Frame period of the slot 0 loop and time budget of each loader pass, in milliseconds.
     */
    static int cellSize                                             = 70;
    private static MainCanvas currentScreen;
    private static Display display;
    private static AppTHQswcw instance;
    /**
     * Guards the queue, players and loader state shared by the frame thread, the loader thread and
     * the lifecycle callbacks.
     */
    private static Object LOCK_OBJ                                  = new Object();
    private static byte[] rawBytes;
    private static int configValue;
    private static int configFlags;
    private static int configIndex;
    private static int configCount;
    private static int[] valueTable                                 = new int[72];
    /**
     * Queued command words. Only the first commandCount entries are live, and the queue holds at
     * most 16.
     */
    private static final int keyBuffer[]                            = new int[16];
    private static int commandCount;
    protected static final Object cacheSlots[]                      = new Object[20];
    private static TrackInfo tracks[]                               = new TrackInfo[20];
    private static Playback sprites[]                               = new Playback[1];
    private static boolean[] flags                                  = { false, true, false };
    private static boolean paused;
    private static int[] channelLevels                              = { 0, 1, 0 };
    private static boolean[] channelTriggered                       = new boolean[3];
    private static int[] channelTracks                              = { -1, -1, -1 };
    private static int[] loadProgress;
    private static DataInputStream dataInputStream;
    private static int loadedKey;
    private static int loadCursor;
    private static int audioCursor;
    private static int[] loadedLevelData;
    private static boolean dataReady;
    private static boolean imagesReady;
    private static boolean soundsReady;
    private static boolean extrasReady;
    private static long startTime;
    private static boolean loaderStarted;
    private static boolean loaderFlag;
    private static boolean loadComplete;
    private static int lastKey;
    private static int[] levelData2;
    private static boolean reloadRequested;
    private static byte[][] entryTables;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean imagesChanged;
    private static String currentText;
    private static int stateValue;
    private static int stateIndex;
    private static int stateCount;
    private static long lastTime;
    private static byte[] byteBuffer;
    private static byte[][] frameData;
    private static byte[][] animData;
    private static short[] shortTable;
    private static Thread[] threads;
    private static int frameCount;
    private static volatile boolean running;
    private static final Stopwatch clock;
    private static byte dataBuffer[];
    private static char[] charBuffer;
    private static int acquiredFlags;
    private static int requestedFlags;

    public final void run() {
        int threadIndex;
        synchronized (threads) {
            Thread thread1 = Thread.currentThread();
            // Finds which managed slot this thread occupies. threads must hold at least five
            // entries. Slot 0 runs the frame loop, slot 1 the loader and slot 4 shutdown().
            for (threadIndex = 0; (threadIndex < 5) && (threads[threadIndex] != thread1); threadIndex++);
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

                        synchronized (LOCK_OBJ) {
                            frameCount++;

                            if (commandCount != 0) {
                                // Command word: type in bits 28-31, track in bits 22-27 (63 = none),
                                // further parameters in bits 15-21 and 0-14
                                for (int index = commandCount - 1; index >= 0; index--) {
                                    // 6-bit field: for example, 0x0FC00000 gives 63, which means
                                    // no track.
                                    int track = (keyBuffer[index] & 0xfc00000) >> 22;
                                    if (track == 0x3f) {
                                        track = -1;
                                    }

                                    // The shift is arithmetic, so a word with bit 31 set yields a
                                    // type from -8 to -1 and falls to the default branch. Types 2,
                                    // 5 and 7 are the only ones acted on.
                                    switch ((keyBuffer[index] & 0xf0000000) >> 28) {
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

                                for (int count = commandCount, pos = 0; pos < count; pos++) {
                                    switch ((keyBuffer[pos] & 0xf0000000) >> 28) {
                                        case 2: { // Playback command
                                            int command = keyBuffer[pos];
                                            final int trackId = (command & 0xfc00000) >> 22;
                                            // Volume takes 7 bits (0 to 127), loops takes 15 bits
                                            // (0 to 32767), and the track takes 6 bits.
                                            final int volume = (command & 0x3f8000) >> 15;
                                            final int loops = command & 0x7fff;
                                            final int type = (command & 0xf0000000) >> 28;
                                            // Channel is type - 1, so a type 2 command always
                                            // targets channel 1.
                                            final int channel = type - 1;
                                            boolean done;

                                            resolve: {
                                                // A command for a track with no entry is dropped.
                                                if (tracks[trackId] == null) {
                                                    done = true;
                                                    break resolve;
                                                }
                                                if (type != 1) {
                                                    // A track not yet owning channel 1 or 2 may already
                                                    // be playing. In that case, only its volume changes
                                                    // and it takes over the channel.
                                                    if ((trackId != channelTracks[1]) && (trackId != channelTracks[2])) {
                                                        for (int slot = 0; slot < 1; slot++) {
                                                            if ((sprites[slot] != null) && sprites[slot].isActive(true)
                                                                    && sprites[slot].getTrack().getWidth() == trackId) {
                                                                findSoundPlayer(trackId).setVolume(volume);
                                                                channelTracks[channel] = trackId;
                                                                done = true;
                                                                break resolve;
                                                            }
                                                        }
                                                    } else {
                                                        // The track already owns a channel: only its volume changes
                                                        Playback owner;
                                                        // If paused or no player holds the track, the
                                                        // command stays queued.
                                                        if (!paused && (owner = findSoundPlayer(trackId)) != null) {
                                                            owner.setVolume(volume);
                                                            done = true;
                                                        } else {
                                                            done = false;
                                                        }
                                                        break resolve;
                                                    }
                                                } else if (paused) {
                                                    done = true;
                                                    break resolve;
                                                }

                                                // When paused, or when the channel is disabled or at
                                                // level 0, a track with audio stays queued for
                                                // later. A track without audio is dropped.
                                                if (paused || !(flags[channel] && (channelLevels[channel] != 0))) {
                                                    done = !tracks[trackId].hasAudio();
                                                    break resolve;
                                                }

                                                // On channels other than 0, a new track is dropped
                                                // while the track already on the channel has
                                                // progressed past the new track's depth.
                                                if ((channel != 0) && (channelTracks[channel] != -1)
                                                        && findSoundPlayer(channelTracks[channel]).getProgress() > tracks[trackId].getDepth()) {
                                                    done = true;
                                                    break resolve;
                                                }

                                                Playback bgsnd_obj = null;
                                                // Reuses an idle player that already holds this
                                                // track. Otherwise, the last idle player found is
                                                // kept for the new track.
                                                for (int slot = 0; slot < 1; slot++) {
                                                    Playback candidate;
                                                    if (((candidate = sprites[slot]) != null) && !candidate.isActive(true)) {
                                                        if (candidate.getTrack() == tracks[trackId]) {
                                                            done = candidate.start(loops, volume);
                                                            if (done && (channel != 0)) {
                                                                channelTracks[channel] = trackId;
                                                            }
                                                            break resolve;
                                                        }
                                                        bgsnd_obj = candidate;
                                                    }
                                                }

                                                if (bgsnd_obj == null) {
                                                    final TrackInfo sprite2 = tracks[trackId];

                                                    final int depth = sprite2.getDepth();
                                                    final int height = sprite2.getHeight();

                                                    int victim = -1;
                                                    int best = Integer.MAX_VALUE;
                                                    for (int slot = 0; slot < 1; slot++) {
                                                        if ((sprites[slot] != null) && sprites[slot].isActive(true)) {
                                                            int progress = sprites[slot].getProgress();
                                                            int otherHeight = sprites[slot].getTrack().getHeight();
                                                            // An active player may be preempted only while its
                                                            // progress does not exceed the new track's depth. A
                                                            // new track of height 0 needs strictly lower
                                                            // progress to displace a player of nonzero height.
                                                            // The last qualifying slot wins.
                                                            if ((otherHeight == 0) && (progress <= depth) && (progress <= best)
                                                                    || (otherHeight != 0) && (height == 0) && (progress < depth) && (progress < best)
                                                                    || (otherHeight != 0) && (height != 0) && (progress <= depth) && (progress < best)) {
                                                                victim = slot;
                                                            }
                                                        }
                                                    }
                                                    if (victim != -1) {
                                                        boolean hadAudio = sprites[victim].getTrack().hasAudio();
                                                        int victimId = sprites[victim].getTrack().getWidth();
                                                        int victimHeight = sprites[victim].getTrack().getHeight();
                                                        int level = sprites[victim].getLevel();
                                                        // The preempted player is stopped through a type
                                                        // victimHeight+4 event. It is queued again as a type
                                                        // victimHeight+1 command at its current level, so it
                                                        // can resume later.
                                                        stopSoundsOfType(packEvent(victimHeight + 4, victimId, 0, 0));
                                                        if (hadAudio && (victimHeight != height)) {
                                                            boolean requeue = true;
                                                            for (int other = 0; other < commandCount; other++) {
                                                                int otherType = (keyBuffer[other] & 0xf0000000) >> 28;
                                                                int otherTrack = (keyBuffer[other] & 0xfc00000) >> 22;

                                                                // No requeue if the queue already holds a stop-all
                                                                // (type 7), a stop for the victim or for every
                                                                // track, or a pending restart of the victim.
                                                                if ((otherType == 7) || (otherType == victimHeight + 4)
                                                                        && ((otherTrack == -1) || (otherTrack == victimId)) || (otherType == victimHeight + 1)
                                                                        && (otherTrack == victimId)) {
                                                                    requeue = false;
                                                                    break;
                                                                }
                                                            }
                                                            if (requeue) {
                                                                queueEvent(victimHeight + 1, victimId, level, 0);
                                                            }
                                                        }
                                                        bgsnd_obj = sprites[victim];
                                                    }
                                                }
                                                if (bgsnd_obj != null) {
                                                    bgsnd_obj.setTrack(tracks[trackId]);
                                                    done = bgsnd_obj.start(loops, volume);
                                                    if (done && (channel != 0)) {
                                                        channelTracks[channel] = trackId;
                                                    }
                                                } else {
                                                    done = false;
                                                }
                                            }
                                            if (done) {
                                                // A zeroed word counts as handled and is removed by
                                                // the compaction below. Commands left nonzero stay
                                                // queued and are retried on the next frame.
                                                keyBuffer[pos] = 0;
                                            }
                                            break;
                                        }
                                        case 5:
                                            stopSoundsOfType(keyBuffer[pos]);
                                            keyBuffer[pos] = 0;
                                            break;
                                        case 7:
                                            updateSoundPlayers();
                                            keyBuffer[pos] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Drop the handled commands and close the gaps
                                int remaining = commandCount;
                                // Compacts the queue in place, keeping the order of the surviving
                                // commands. commandCount is rebuilt as the number of nonzero
                                // words. For example, [A, 0, B] with a count of 3 becomes [A, B,
                                // 0] with a count of 2.
                                commandCount = 0;
                                for (int pos = 0; pos < remaining; pos++) {
                                    if (keyBuffer[pos] == 0) {
                                        for (int next = pos + 1; next < remaining; next++) {
                                            keyBuffer[next - 1] = keyBuffer[next];
                                        }
                                        keyBuffer[remaining - 1] = 0;
                                        remaining--;

                                        // Steps back so the word just shifted into this position
                                        // is examined too.
                                        pos--;
                                    } else {
                                        commandCount++;
                                    }
                                }
                            }
                            // Polls every player once per frame. The returned state is not used
                            // here.
                            for (int slot = 0; slot < 1; slot++) {
                                if (sprites[slot] != null) {
                                    sprites[slot].isActive(true);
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
                        int diff = max(10, cellSize - (timeEnd - (int) timeStart));
                        try { Thread.sleep(diff); } catch(final Exception e) {}
                    }
                    break;
                case 1:
                    while (true) {
                        synchronized(LOCK_OBJ) {
                            if (isPaused()) {
                                break;
                            }
                            final int requestedKey = lastKey;
                            final int[] requested = levelData2;
                            boolean playing = false;
                            for (int slot = 0; slot < 1; slot++) {
                                if ((sprites[slot] != null) && sprites[slot].isActive(true)) {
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
                                    if ((bits = (requestedFlags & 0xffffff)) != 0) {
                                        acquiredFlags |= bits;
                                        // count the set bits, clearing the lowest one each step
                                        for (int rest = bits; rest != 0; rest &= ~-rest) {
                                            pending++;
                                        }
                                    }
                                    extrasReady = pending == 0;
                                    if (!extrasReady) {
                                        loadProgress[0] = pending;
                                        loadProgress[1] = 0;
                                    }
                                    loaderStarted = true;
                                } else {
                                    boolean reload = true;
                                    // A reload is needed when forced, when the key changed, or
                                    // when the level data differs in length or content. Both being
                                    // null counts as unchanged.
                                    if (!reloadRequested && (requestedKey == loadedKey)) {
                                        final int[] loaded = loadedLevelData;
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
                                            if (dataReady && imagesReady && soundsReady && extrasReady) {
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
                                                    if (!imagesReady) {
                                                        imagesReady = finishLoading();
                                                        progressed = true;
                                                    } else if (!soundsReady) {
                                                        // The audio resource is opened on first use, and
                                                        // both cursors restart from 0.
                                                        if (dataInputStream == null) {
                                                            dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                                                            audioCursor = 0;
                                                            loadCursor = 0;
                                                        }

                                                        soundsReady = loadNextSound();
                                                        progressed = true;
                                                    } else if (!dataReady) {
                                                        openResource();
                                                        dataReady = isSelectable();
                                                        progressed = true;
                                                    } else if (!extrasReady) {
                                                        extrasReady = instance.handleFlags();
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
                                        loadedKey = requestedKey;
                                        if (requested != null) {
                                            // Copies rather than keeps the requested array, so
                                            // later edits to levelData2 show up in the comparison.
                                            // The buffer is reused when the length matches.
                                            if ((loadedLevelData == null) || (loadedLevelData.length != requested.length)) {
                                                loadedLevelData = new int[requested.length];
                                            }
                                            System.arraycopy(requested, 0, loadedLevelData, 0, requested.length);
                                        } else {
                                            loadedLevelData = null;
                                        }

                                        if (extrasReady) {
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
                                            if (entryTables[entry] != null) {
                                                if ((readEntry(6, entry, 0) & loadedKey) == 0) {
                                                    wanted = false;
                                                    if (loadedLevelData != null) {
                                                        for (int idx = loadedLevelData.length - 1; idx >= 0; idx--) {
                                                            if (loadedLevelData[idx] == entry) {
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
                                                int moveCount = readEntryValue(entry);

                                                for (int n = 0; n < moveCount; n++) {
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
                                        loadCursor = 0;
                                        imagesChanged = true;
                                        imagesReady = missingImages == 0;

                                        int neededSlots = 0;
                                        for (int slot = 0; slot < 20; slot++) {
                                            boolean needed;
                                            if (needed = isSlotNeeded(slot)) {
                                                neededSlots++;
                                            }
                                            // An unneeded slot is cleared, and any player holding
                                            // that track is closed and loses its player.
                                            if (!needed) {
                                                cacheSlots[slot] = null;
                                                for (int p = 0; p < 1; p++) {
                                                    if ((sprites[p] != null) && (sprites[p].getTrack() != null)
                                                            && (sprites[p].getTrack().getWidth() == slot)) {
                                                        sprites[p].close();
                                                        sprites[p].player = null;
                                                    }
                                                }
                                            }
                                        }
                                        soundsReady = neededSlots == 0;
                                        int pendingData;
                                        dataReady = (pendingData = countPendingData()) == 0;
                                        // Adds the outstanding images, sound slots and data to the
                                        // progress total.
                                        loadProgress[0] += missingImages + neededSlots + pendingData;
                                    }
                                }
                            }

                            // The loader thread ends once loading completes.
                            if (finished) {
                                loadComplete = true;
                                break;
                            }
                        }
                    }
                    break;
                case 4: shutdown(); break;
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
            boolean maybe = threads[slot] != Thread.currentThread();
            return maybe;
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
    private static void sleepUntil(final int duration) {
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

    public void destroyApp(final boolean bool) {
        synchronized(LOCK_OBJ) {
            clock.reset();
            // Releasing slot 0 makes the frame loop exit at its next check.
            releaseThread(0);
            // running is only set at the end of shutdown(). Before that, players and resources are
            // left untouched.
            if (!running) { return; }
            updateSoundPlayers();
            releaseResources();
        }
    }

    public void startApp() {
        newStartApp();
    }

    private void shutdown() {
        int int2_4;
        try {
            // Runs on slot 4. It waits 500 ms, loads the tables, then polls until 9000 -
            // progress() drops below 100. For example, a progress() of 8950 ends the wait.
            sleepUntil(500);
        } catch (final Exception e1) {
        }
        loadOutfits();
        loadFonts();
        loadSoundTable();
        loadStringTable();

        int2_4 = 9000 - progress();

        while (int2_4 >= 100) {
            try {
                sleepUntil(int2_4);
            } catch (final Exception e) {
            }
            int2_4 = 9000 - progress();
        }

        synchronized(LOCK_OBJ) {
            // Runs under the lock, so it cannot interleave with a frame or loader step.
            handleCommand(76);
            running = true;
        }
    }

    protected void pauseApp() {
        synchronized(LOCK_OBJ) {
            resumeGame();
        }
    }

    // Waits until no other thread holds the lock
    static final void syncBarrier() {
        synchronized(LOCK_OBJ) {
        }
    }

    static final void pauseGame() {
        synchronized(LOCK_OBJ) {
            resumeGame();
        }
    }
}
