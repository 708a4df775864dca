package app.update;

/** What a failed install stage does with its session. */
public enum StageAction {
    KEEP_INSTALLING, ABANDON_UNCOMMITTED
}
