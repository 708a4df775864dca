/*
 * Requests screen projection permission without parameters and passes the outcome to
 * ProjectionPermissionLauncher.instance.onActivityResult. It receives the granted intent, or null
 * on denial, so null there signals refusal.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import android.content.Intent;
import android.os.Bundle;

import rtc.capture.ProjectionPermissionLauncher;

import tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen.BaseScreenProjectionActivity;

public final class RtcProjectionPermissionActivity extends BaseScreenProjectionActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestScreenProjectionPermission((Bundle) null);
    }

    @Override
    public void onProjectionPermissionGranted(Intent intent) {
        ProjectionPermissionLauncher.instance.onActivityResult(intent);
    }

    @Override
    public void onProjectionPermissionDenied() {
        ProjectionPermissionLauncher.instance.onActivityResult((Intent) null);
    }
}
