/*
 * Base class for a player of one TrackInfo. Subclasses supply the device calls through the
 * abstract hooks, while this class tracks a state (0 stopped, 2 playing, 4 suspended) and the
 * requested and last set levels. suspend keeps a looping track in state 4, restart replays it at
 * the last level, and setLevel reaches the player only when the level changes.
 */
package unnamed;

abstract class Playback {

  protected TrackInfo track;

  private int state;

  private int targetLevel;

  private int startTick;

  private int duration;

  private int level;

  /**
   * beforeTrackChange sees the previous track and runs only for a non-null new one.
   */
  public final void setTrack(TrackInfo newTrack) {
    if (newTrack != null) {
      beforeTrackChange();
    }
    this.track = newTrack;
    afterTrackChange();
  }

  public final void suspend(boolean flag) {
    if (track == null) {
      return;
    }
    // This is decided before stop(), which clears state. State 4 is kept only for a track with
    // a nonzero channel that loops and was neither stopped nor in state 3.
    int nextState = 0;
    if (track.getChannel() != 0 && track.isLooping() && state != 3 && state != 0) {
      nextState = 4;
    }
    stop();
    state = nextState;
  }

  public final void restart() {
    if (state != 4 || track == null) {
      return;
    }
    int trackChannel = track.getChannel();
    // A channel 1 track stays silent while sound is off.
    if (trackChannel == 1 && !AppTHQswcw.isSoundOn()) {
      return;
    }
    start(0, level);
  }

  public final void setLevel(int newLevel) {
    // An unchanged level skips the player call and only resyncs the state. While the player is
    // suspended, the new level is just stored for restart.
    if (targetLevel == newLevel) {
      level = newLevel;
      state = newLevel == 0 ? 0 : 2;
      return;
    }
    if (state == 4) {
      targetLevel = newLevel;
      return;
    }
    state = 2;
    applyLevel(newLevel);
    level = newLevel;
  }

  public final boolean start(int duration, int level) {
    this.level = level;
    // Without a handle, setTrack(track) rebuilds the player through the change hooks before it
    // plays.
    if (getHandle() == null) {
      setTrack(track);
    }
    state = 2;
    targetLevel = level;
    boolean ok = tryPlay(targetLevel);
    startTick = AppTHQswcw.elapsedTime();
    this.duration = duration;
    return ok;
  }

  private boolean tryPlay(int level) {
    try {
      return doStart(level);
    } catch (Exception e) {
      return false;
    }
  }

  public final boolean isActive(boolean flag) {
    return track != null
        && (state == 4
            || state != 0 && track.isLooping()
            || getHandle() != null && isPlaying());
  }

  public final void stop() {
    if (state == 0) {
      return;
    }
    // A suspended player was already stopped by suspend, so only the state is cleared here.
    if (state == 4) {
      state = 0;
      return;
    }
    state = 0;
    try {
      targetLevel = 0;
      stopPlayer();
    } catch (Exception e) {
      // ignore
    }
  }

  public final int getActivePriority() {
    if (state == 0) {
      return 0;
    }
    // A state-3 sound loses its priority after half its duration. For example, one started at tick
    // 5000 with duration 1000 reports 0 after tick 5500.
    if (state == 3 && AppTHQswcw.elapsedTime() > startTick + (duration >> 1)) {
      return 0;
    }
    return track.getPriority();
  }

  public final TrackInfo getTrack() {
    return track;
  }

  public final int getLevel() {
    return level;
  }

  protected final void applyLevel(int targetLevel) {
    this.targetLevel = targetLevel;
    // targetLevel * 100 / 100 equals the level itself; it is passed to clamp with bounds 1 and 100
    // before setGain.
    int gain = AppTHQswcw.clamp(targetLevel * 100 / 100, 1, 100);
    setGain(gain);
  }

  protected abstract void setGain(int gain);

  protected abstract boolean isPlaying();

  protected abstract void stopPlayer();

  protected abstract Object getHandle();

  protected abstract boolean doStart(int level);

  protected abstract void beforeTrackChange();

  protected abstract void afterTrackChange();
}
