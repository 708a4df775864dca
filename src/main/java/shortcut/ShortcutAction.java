package shortcut;

/**
 * One app-shortcut request delivered to the home screen: the shortcut's action value and the
 * request id the trampoline gave it.
 */
public final class ShortcutAction {
    public final String action;
    public final String requestId;

    public ShortcutAction(String action, String requestId) {
        this.action = action;
        this.requestId = requestId;
    }
}
