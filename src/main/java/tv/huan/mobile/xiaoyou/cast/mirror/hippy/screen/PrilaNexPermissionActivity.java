/*
 * Asks for screen-projection permission when created, passing the Bundle from the "params" extra,
 * and forwards each outcome to AppRules.INSTANCE.report as either the granted Intent or a null
 * Intent with a message.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen;

import android.content.Intent;
import android.os.Bundle;

import projection.AppRules;

public final class PrilaNexPermissionActivity extends BaseScreenProjectionActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Bundle data = intent.getBundleExtra("params");
    try {
      requestScreenProjectionPermission(data);
    } catch (Exception e) {
      // Request failures are reported the same way as a denial, using the exception's message as
      // the text.
      AppRules.INSTANCE.report(null, e.getMessage());
    }
  }

  @Override
  public void onProjectionPermissionDenied() {
    AppRules.INSTANCE.report(null, "User denied permission");
  }

  @Override
  public void onProjectionPermissionGranted(Intent intent) {
    AppRules.INSTANCE.report(intent, null);
  }
}
