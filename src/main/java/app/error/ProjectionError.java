package app.error;

import app.push.PushException;

/**
 * A failure of ProjectionManager (binding, permission, service calls), reported to the push
 * callback as its PushException.
 */
public class ProjectionError extends PushException {
    public ProjectionError(int code, String message) {
        super(code, message);
    }
}
