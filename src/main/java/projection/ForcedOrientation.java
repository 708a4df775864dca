package projection;

/** The orientation OrientationConfig forces; NONE forces none. */
public enum ForcedOrientation {
    NONE
}
