package app.update;

/** Whether an install session is still known to the package installer. */
public enum QualityTier {
    PRESENT, MISSING, UNKNOWN
}
