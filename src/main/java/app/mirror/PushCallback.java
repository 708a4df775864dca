package app.mirror;

import android.os.Bundle;

import app.push.PushException;

/**
 * What a started screen push reports back: its start result, then visibility changes and a stop
 * from the user.
 */
public interface PushCallback {
    void onSuccess();

    void onError(PushException e);

    void onVisibilityChanged(Bundle extra);

    void onStopFromUser();
}
