/*
 * Reads the current Wi-Fi frequency in MHz and maps it to a resolution tier and a network label.
 * INSTANCE is a shared object with no state. selectTier and describeNetwork each query the
 * frequency afresh through getWifiFrequency, which returns -1 when no reading is available.
 */
package app.encode;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ProbingStrategy {
  public static final ProbingStrategy INSTANCE = new ProbingStrategy();

  public final ResolutionTier selectTier(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    int wifiFrequency = getWifiFrequency(context);
    // Values 2400 through 2500 count as 2.4 GHz, so 2437 goes to the lower branch while 5180, 0 or
    // the -1 fallback come here; both branches return TIER_3_HIGH and differ only in the log line.
    if (wifiFrequency < 2400 || wifiFrequency >= 2501) {
      // Outside the 2.4 GHz band (or no Wi-Fi information)
      Log.i("SmartProbingStrategy", "Pre-flight check: 5G network detected. Defaulting to TIER_3_HIGH (1080p).");
      return ResolutionTier.TIER_3_HIGH;
    }
    // 2.4 GHz band: still 1080p, bitrate reduction is left to ABR
    Log.i("SmartProbingStrategy", "Pre-flight check: 2.4G network detected. Force TIER_3_HIGH (1080p) to avoid TV GPU scaling bottleneck, rely on ABR to drop bitrate.");
    return ResolutionTier.TIER_3_HIGH;
  }

  public final int getWifiFrequency(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // A missing service, a result that is not a WifiManager, absent connection info or any thrown
    // exception all yield -1.
    try {
      Object systemService = context.getApplicationContext().getSystemService("wifi");
      WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
      WifiInfo connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
      if (connectionInfo != null) {
        return connectionInfo.getFrequency();
      }
      return -1;
    } catch (Exception unused) {
      return -1;
    }
  }

  public final String describeNetwork(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    int wifiFrequency = getWifiFrequency(context);
    // -1 must be tested before the band check, because it is below 2400 and would otherwise be
    // labelled wifi_5g.
    if (wifiFrequency == -1) {
      return "unknown/cellular";
    }
    if (wifiFrequency < 2400 || wifiFrequency >= 2501) {
      return "wifi_5g";
    }
    return "wifi_2.4g";
  }
}
