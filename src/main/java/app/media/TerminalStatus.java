package app.media;

/** The states of a {@link TerminalState}. */
public enum TerminalStatus {
    ACTIVE,
    CANCELLED,
    SETTLED
}
