// Stand-in for RootEncoder (com.pedro, not served by any registry): recording of a stream to a file.
package com.pedro.library.base.recording;

public final class RecordController {
    public enum Status { STARTED, STOPPED, RECORDING, PAUSED, RESUMED }

    public enum RecordTracks { ALL, VIDEO, AUDIO }

    public interface Listener {
        void onStatusChange(Status status);

        default void onError(Exception e) {
        }

        default void onNewBitrate(long bitrate) {
        }
    }
}
