/*
 * An immutable description of one sound track: its channel, format, priority, looping flag, and
 * the entry and offset of its data. Playback reads its channel, looping flag and priority.
 */
package unnamed;

final class TrackInfo {
  private final int id;
  private final int format;
  private final int channel;
  private final int priority;
  private final boolean loops;
  private final int dataEntry;
  private final int dataOffset;

  /**
   * Channel comes before format in the parameter list, the reverse of the field order.
   */
  TrackInfo(
      int id,
      int channel,
      int format,
      int priority,
      boolean loops,
      boolean reserved,
      int dataEntry,
      int dataOffset) {
    this.id = id;
    this.channel = channel;
    this.format = format;
    this.loops = loops;
    this.priority = priority;
    this.dataEntry = dataEntry;
    this.dataOffset = dataOffset;
  }

  public final int getId() {
    return id;
  }

  public final int getChannel() {
    return channel;
  }

  public final int getPriority() {
    return priority;
  }

  public final boolean isLooping() {
    return loops;
  }

  public final int getDataOffset() {
    return dataOffset;
  }

  public final int getDataEntry() {
    return dataEntry;
  }

  /**
   * Only format codes 1 to 3 map to a MIME type. Any other code returns null, which callers must
   * handle.
   */
  public final String getMimeType() {
    switch (format) {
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
