package unnamed;

/**
 * Immutable description of a track; all fields are set once in the constructor.
 */
final class TrackInfo {
  private final int width;
  private final int depth;
  private final int height;
  private final int frameRate;
  private final boolean hasAudio;
  private final int bitrate;
  private final int channels;

  TrackInfo(
      int width,
      int height,
      int depth,
      int frameRate,
      boolean hasAudio,
      boolean reserved,
      int bitrate,
      int channels) {
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.hasAudio = hasAudio;
    this.frameRate = frameRate;
    this.bitrate = bitrate;
    this.channels = channels;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final int getDepth() {
    return frameRate;
  }

  public final boolean hasAudio() {
    return hasAudio;
  }

  public final int getChannels() {
    return channels;
  }

  public final int getBitrate() {
    return bitrate;
  }

  /**
   * Only depth codes 1 to 3 map to a MIME type. Any other code returns null, which callers must
   * handle.
   */
  public final String getMimeType() {
    switch (depth) {
      case 1:
        return "audio/midi";
      case 2:
        return "audio/x-wav";
      case 3:
        return "audio/mpeg";
      default:
        return null;
    }
  }
}
