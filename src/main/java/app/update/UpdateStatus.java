package app.update;

/** Stage of the stored update transaction; persisted by name. */
public enum UpdateStatus {
    AVAILABLE, DOWNLOADING, DOWNLOADED, WAITING_PERMISSION, WAITING_USER_ACTION, INSTALLING, SUCCESS, FAILED
}
