package dlna;

/**
 * The playback changes a renderer reports: PLAYING, PAUSED_PLAYBACK and STOPPED / NO_MEDIA_PRESENT.
 */
public enum PlaybackAction {
    PLAY,
    PAUSE,
    STOP
}
