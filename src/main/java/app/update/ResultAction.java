package app.update;

/** Next step for a transaction waiting on an install result. */
public enum ResultAction {
    CLEAR_COMPLETED, KEEP_SUCCESS, WAIT_FOR_RESULT, RESTORE_DOWNLOADED
}
