/*
 * Immutable value pairing a device id with a playback action, with equality and hashing over both
 * fields so events can be compared and deduplicated.
 */
package dlna;

import java.util.Objects;

public final class DlnaPlaybackEvent {
  public final String deviceId;
  public final PlaybackAction type;

  public DlnaPlaybackEvent(String deviceId, PlaybackAction type) {
    this.deviceId = deviceId;
    this.type = type;
  }

  public final String getDeviceId() {
    return deviceId;
  }

  public final PlaybackAction getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DlnaPlaybackEvent)) {
      return false;
    }
    DlnaPlaybackEvent other = (DlnaPlaybackEvent) o;
    if (!Objects.equals(deviceId, other.deviceId)) {
      return false;
    }
    return type == other.type;
  }

  @Override
  public int hashCode() {
    // Combines the two hashes as deviceId hash times 31 plus type hash, so equal events always
    // yield equal hashes.
    return deviceId.hashCode() * 31 + type.hashCode();
  }

  @Override
  public String toString() {
    return "DlnaPlaybackEvent(deviceId=" + deviceId + ", type=" + type + ")";
  }
}
