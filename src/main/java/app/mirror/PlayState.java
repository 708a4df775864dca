package app.mirror;

/**
 * Push state of a MirrorStream. Its ordinal is the stream status code the service reports, so the
 * order is part of that code.
 */
public enum PlayState {
    IDLE,
    PENDING,
    PRE_PUSHING,
    PUSHING
}
