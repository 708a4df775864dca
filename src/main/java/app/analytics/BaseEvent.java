/*
 * Builds analytics events as string maps and posts them in the background. A static initializer
 * fills one shared device map and one developer map once per class load. Each event's constructor
 * stamps its own creation time and network type into its params, and subclasses add fields through
 * put. build merges the device map into params and wraps everything as action, developer and data.
 * upload runs build on a pooled executor and sends the result through ApiHelper, logging failures
 * rather than rethrowing them.
 */
package app.analytics;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import app.config.ApiCredentials;
import runtime.ChannelInfo;
import dradelor.bridge.DeviceIdProvider;
import dradelor.sdk.huan.log.upload.DeviceInfoHelper;
import app.net.ApiHelper;

import com.talterio.toolkit.utils.AppUtils;
import com.talterio.toolkit.utils.DeviceUtils;
import com.talterio.toolkit.utils.NetworkUtils;
import com.talterio.toolkit.utils.ScreenUtils;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.talterio.toolkit.utils.thread.Executors;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseEvent {
    /**
     * Locale.US keeps the timestamp's digits and separators the same whatever the device locale
     * is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Shared by every event: filled once in the static block below and attached unchanged by
     * build.
     */
    public static final Map developerInfo = new HashMap<>();
    /**
     * Shared by every event and copied into each event's params by build.
     */
    public static final Map deviceInfo = new HashMap<>();
    public final String action;
    /**
     * Per-event fields; put stores every value in its String.valueOf form.
     */
    public final Map params = new HashMap<>();

    public BaseEvent(String action) {
        this.action = action;
        // The time is taken when the event object is created, not when it is uploaded.
        put("es_itime", dateFormat.format(new Date()));
        put("es_unet", NetworkUtils.getNetworkType().name());
    }

    static {
        developerInfo.put("apikey", new String(ApiCredentials.apiKey));
        developerInfo.put("secretkey", new String(ApiCredentials.secretKey));
        developerInfo.put("packagename", AppUtils.getAppPackageName());
        deviceInfo.put("es_model", Build.MODEL);
        deviceInfo.put("es_brand", Build.BRAND);
        deviceInfo.put("es_manufacturer", Build.MANUFACTURER);
        deviceInfo.put("es_androidVersion", Build.VERSION.RELEASE);
        deviceInfo.put("es_androidVersionInt", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("es_sw", String.valueOf(ScreenUtils.getScreenWidth()));
        deviceInfo.put("es_sh", String.valueOf(ScreenUtils.getScreenHeight()));
        deviceInfo.put("es_sdpi", String.valueOf(ScreenUtils.getScreenDensityDpi()));
        deviceInfo.put("es_android_id", DeviceIdProvider.getDeviceId());
        deviceInfo.put("es_root", DeviceUtils.isDeviceRooted() ? "1" : "0");
        deviceInfo.put("es_adb", DeviceUtils.isAdbEnabled() ? "1" : "0");
        // Only the emulator probe is guarded, so a Throwable from it leaves es_emulator absent
        // instead of aborting class initialization; an exception from any other probe here would
        // fail class initialization.
        try {
            deviceInfo.put("es_emulator", DeviceUtils.isEmulator() ? "1" : "0");
        } catch (Throwable ignored) {
        }
        deviceInfo.put("es_device_id", DeviceUtils.getUniqueDeviceId());
        deviceInfo.put("es_mac", DeviceInfoHelper.getEthMac());
        deviceInfo.put("es_wifimac", DeviceInfoHelper.getWifiMac());
        // The RAM and storage helpers return "0" rather than throwing when they fail.
        deviceInfo.put("es_totalMemory", getTotalRam());
        deviceInfo.put("es_pflashmem", getTotalRom());
        deviceInfo.put("es_aflashmem", getAvailableRom());
        // String.valueOf turns a null installer into the text "null".
        deviceInfo.put("es_referer", String.valueOf(getInstallerPackage()));
        deviceInfo.put("es_ver", AppUtils.getAppVersionName());
        deviceInfo.put("es_vcode", String.valueOf(AppUtils.getAppVersionCode()));
        deviceInfo.put("es_pkg", AppUtils.getAppPackageName());
        deviceInfo.put("es_chcode", ChannelInfo.getInstance().getChannelCode());
    }

    /**
     * Reports free bytes on the data partition as block size times available blocks; for example,
     * 4096 × 1,000,000 gives 4,096,000,000. Any exception logs and returns "0".
     */
    public static String getAvailableRom() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return String.valueOf(statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong());
        } catch (Exception e) {
            L.logWF("getAvailableRom", e);
            return "0";
        }
    }

    /**
     * Uses getInstallSourceInfo on API 30 and later, and the older getInstallerPackageName below
     * that. The result may be null, and a NameNotFoundException returns an empty string.
     */
    public static String getInstallerPackage() {
        String installer;
        try {
            String packageName = Utils.getApp().getPackageName();
            PackageManager packageManager = Utils.getApp().getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installer = installSourceInfo.getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
            return installer;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Takes the second whitespace token of the first /proc/meminfo line as kB and multiplies by
     * 1024; for example, "MemTotal: 2048000 kB" gives 2097152000. Any read or parse error returns
     * "0".
     */
    public static String getTotalRam() {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // The first line is "MemTotal: <n> kB".
            long totalRam = Integer.valueOf(bufferedReader.readLine().split("\\s+")[1]).longValue() * 1024L;
            bufferedReader.close();
            return String.valueOf(totalRam);
        } catch (Exception e) {
            L.logWF("getTotalRam", e);
            return "0";
        }
    }

    /**
     * Reports the total bytes of the data partition as block size times block count.
     */
    public static String getTotalRom() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return String.valueOf(statFs.getBlockSizeLong() * statFs.getBlockCountLong());
        } catch (Exception e) {
            L.logWF("getTotalRom", e);
            return "0";
        }
    }

    /**
     * Throws for a null or empty action. putAll lets device keys overwrite any event field of the
     * same name, and each call merges into the same params map again.
     */
    public Map build() {
        if (TextUtils.isEmpty(this.action)) {
            throw new InvalidParameterException("event action can not be NULL or EMPTY");
        }
        this.params.putAll(deviceInfo);
        HashMap hashMap = new HashMap(3);
        hashMap.put("action", this.action);
        hashMap.put("developer", developerInfo);
        hashMap.put("data", this.params);
        return hashMap;
    }

    /**
     * A null value is stored as the text "null".
     */
    public void put(String key, Object value) {
        this.params.put(key, String.valueOf(value));
    }

    /**
     * Because build runs on the executor thread, its InvalidParameterException for an empty action
     * is caught and logged there and never reaches the caller.
     */
    public void upload() {
        Executors.get().execute(() -> {
            try {
                ApiHelper.sendTrackEvent(build());
                L.logD("count success");
            } catch (Exception e) {
                L.logW("upload", e);
            }
        });
    }
}
