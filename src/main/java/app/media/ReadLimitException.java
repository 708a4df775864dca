package app.media;

/** Thrown by {@link HttpClientUtils#readBoundedString} when a body is longer than its limit. */
public final class ReadLimitException extends Exception {
}
