/*
 * Redirects launches to the network diagnostics screen without showing anything itself.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.huan.mobile.xiaoyou.cast.mirror.diagnostics.NetworkDiagnosticsActivity;

/**
 * Diagnostics entry point. Opens {@link NetworkDiagnosticsActivity} and finishes immediately.
 */
public final class DiagnosticsEntryActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, NetworkDiagnosticsActivity.class));
    // Finishing right after startActivity means Back from the diagnostics screen does not return
    // to this activity.
    finish();
  }
}
