package app.update;

/** Next step after an install that was not submitted. */
public enum RetryAction {
    SHOW_PERSISTED_RETRY, RECOVER_LATEST
}
