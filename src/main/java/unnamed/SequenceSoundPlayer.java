package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the track's bytes from AppTHQswcw.cacheSlots through one MMAPI player. A track with
 * isLooping() loops until stopped; any other track plays once.
 */
final class SequenceSoundPlayer extends Playback {

  /**
   * The player for the current track, or null when its data is not loaded. The MIDlet closes it
   * and sets it to null when the track's cache slot is released.
   */
  Player player;

  SequenceSoundPlayer() {}

  /**
   * Closes the player whatever the Playback state is; state and player are left to the caller.
   */
  public final void close() {
    if (player == null) {
      return;
    }
    try {
      player.close();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * The gain is 1 to 100, the range of VolumeControl. Without an open player, or a player without
   * that control, nothing is set.
   */
  protected final void setGain(int gain) {
    if (getHandle() == null) {
      return;
    }
    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(gain);
    }
  }

  protected final boolean isPlaying() {
    return player != null && player.getState() == Player.STARTED;
  }

  /**
   * The player is only stopped, so restart() can start it again.
   */
  protected final void stopPlayer() {
    if (player == null) {
      return;
    }
    try {
      player.stop();
    } catch (MediaException e) {
      // ignore
    }
  }

  /**
   * A player that has closed itself, e.g. a one-shot at the end of its media, counts as none, so
   * start() builds a new one.
   */
  protected final Object getHandle() {
    if (player == null || player.getState() == Player.CLOSED) {
      return null;
    }
    return player;
  }

  protected final boolean doStart(int level) {
    if (player == null) {
      return false;
    }
    try {
      if (track.isLooping()) {
        player.setLoopCount(-1);
      }
      applyLevel(level);
      player.start();
      return true;
    } catch (MediaException e) {
      return false;
    }
  }

  /**
   * Runs before the new track is set: the old track's player is closed.
   */
  protected final void beforeTrackChange() {
    close();
    player = null;
  }

  /**
   * Runs after the track is set: a player is built from the cached bytes. Without bytes or a
   * MIME type the player stays null.
   */
  protected final void afterTrackChange() {
    if (track == null) {
      close();
      player = null;
      return;
    }
    byte[] data = (byte[]) AppTHQswcw.cacheSlots[track.getId()];
    String type = track.getMimeType();
    if (data == null || type == null) {
      return;
    }
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(data), type);
      player.realize();
      player.prefetch();
    } catch (Exception e) {
      close();
      player = null;
    }
  }
}
