/*
 * Asks for screen capture permission through the base class, passing the launching intent's
 * "params" bundle, and reports to ProjectionHolder.instance. A grant reports the intent with no
 * error; a denial or an exception thrown while starting reports a null intent with a message.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import android.content.Intent;
import android.os.Bundle;

import prilanex.ProjectionHolder;

import tv.huan.mobile.xiaoyou.cast.ui.common.BaseScreenProjectionActivity;

public final class PrilaNexPermissionActivity extends BaseScreenProjectionActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle paramsBundle = getIntent().getBundleExtra("params");
        try {
            startCapture(paramsBundle);
        } catch (Exception error) {
            ProjectionHolder.instance.complete((Intent) null, error.getMessage());
        }
    }

    @Override
    public void onProjectionPermissionGranted(Intent intent) {
        ProjectionHolder.instance.complete(intent, (String) null);
    }

    @Override
    public void onProjectionPermissionDenied() {
        ProjectionHolder.instance.complete((Intent) null, "User denied permission");
    }
}
