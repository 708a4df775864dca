/*
 * Builds analytics report payloads. Each event's constructor fills its own device, param, runtime
 * and data maps, while the developer map is static and filled only by the first event created.
 * Callers then add data entries through pushData or putSourceData and call reportCount, which
 * builds the map on an executor thread and passes it to ApiHelper.sendTrackEvent. The
 * page_source_id data entry is a JSON string that is serialized again each time source data
 * changes, so it always holds the latest state of pageSourceJson.
 */
package analytics.event;

import android.os.Build;

import com.talterio.toolkit.utils.AppUtils;
import dradelor.sdk.huan.log.upload.DeviceInfoHelper;
import com.talterio.toolkit.utils.log.L;
import com.talterio.toolkit.utils.thread.Executors;
import com.tencent.mtt.hippy.common.HippyMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.net.ApiHelper;
import dradelor.bridge.DeviceIdProvider;
import app.config.ApiCredentials;
import runtime.ChannelInfo;

/**
 * Base for report events. The constructor fills the device, param, runtime and page-source data
 * once, and toMap groups them under fixed keys for ApiHelper.sendTrackEvent.
 */
public abstract class AnalyticsEvent {
    /**
     * Shared by all events; the first constructor call fills it, and nothing here resets it, so
     * later events reuse the same credentials and version values.
     */
    public static HippyMap developerInfo = null;
    /**
     * Its serialized form is copied into dataMap under page_source_id, so edits made directly on
     * this object only reach the report after putSourceData or initPageSourceInfo runs again.
     */
    public JSONObject pageSourceJson = new JSONObject();
    public String action = null;
    public final HippyMap dataMap = new HippyMap();
    public final HippyMap deviceMap = new HippyMap();
    public final HippyMap paramMap = new HippyMap();
    public final HippyMap runtimeMap = new HippyMap();

    /**
     * Each init step writes its own map; initPageSourceInfo runs last and already puts
     * page_source_id into dataMap before any subclass adds data.
     */
    public AnalyticsEvent() {
        initDeveloperParams();
        initDeviceParams();
        initParams();
        initRuntimeParams();
        initPageSourceInfo();
    }

    /**
     * All init steps run through this() before action is assigned, so they see action as null.
     */
    public AnalyticsEvent(String action) {
        this();
        this.action = action;
    }

    /**
     * The null check makes this a no-op for every event after the first.
     */
    public final void initDeveloperParams() {
        if (developerInfo != null) {
            return;
        }
        developerInfo = new HippyMap();
        developerInfo.pushString("apikey", new String(ApiCredentials.apiKey));
        developerInfo.pushString("secretkey", new String(ApiCredentials.secretKey));
        developerInfo.pushInt("vercode", AppUtils.getAppVersionCode());
        developerInfo.pushString("vername", AppUtils.getAppVersionName());
        developerInfo.pushString("packagename", AppUtils.getAppPackageName());
    }

    public final void initDeviceParams() {
        // An exception in any step skips the remaining entries, so earlier keys stay and later
        // ones such as model are missing; the error is only logged.
        try {
            this.deviceMap.pushObject("brand", Build.BRAND);
            this.deviceMap.pushObject("clientType", Build.DEVICE);
            this.deviceMap.pushObject("dnum", DeviceIdProvider.getDeviceId());
            // Both mac and esMac hold the Ethernet address with colons removed, so "aa:bb" is
            // stored as "aabb".
            this.deviceMap.pushObject("mac", DeviceInfoHelper.getEthMac().replace(":", ""));
            this.deviceMap.pushObject("esMac", DeviceInfoHelper.getEthMac().replace(":", ""));
            this.deviceMap.pushObject("esWifiMac", DeviceInfoHelper.getWifiMac().replace(":", ""));
            this.deviceMap.pushObject("manufacturer", Build.BRAND);
            this.deviceMap.pushObject("deviceVersion", Build.VERSION.RELEASE);
            this.deviceMap.pushObject("model", Build.MODEL);
        } catch (Exception e) {
            L.logW("initParamsDevice error", e);
        }
    }

    public final void initPageSourceInfo() {
        try {
            this.pageSourceJson.put("brand", Build.BRAND);
            this.pageSourceJson.put("model", Build.MODEL);
            this.pageSourceJson.put("Android", Build.VERSION.RELEASE);
            this.pageSourceJson.put("version", AppUtils.getAppVersionCode());
            // Unlike deviceMap, the two addresses keep their colons and are joined by a comma.
            this.pageSourceJson.put("mac", DeviceInfoHelper.getEthMac() + "," + DeviceInfoHelper.getWifiMac());
        } catch (Exception e) {
            L.logW("initPageSourceId error", e);
        }
        // Done outside the try, so page_source_id is written even after a failed put and holds
        // whatever was added before the failure.
        this.dataMap.pushObject("page_source_id", this.pageSourceJson.toString());
    }

    public final void initParams() {
        this.paramMap.pushObject("channelCode", ChannelInfo.getInstance().getChannel());
        this.paramMap.pushObject("versionCode", Integer.valueOf(AppUtils.getAppVersionCode()));
    }

    public final void initRuntimeParams() {
        // Both SDK fields are always empty strings here.
        this.runtimeMap.pushObject("sdkVersion", "");
        this.runtimeMap.pushObject("sdkCID", "");
        this.runtimeMap.pushObject("hostPackageName", AppUtils.getAppPackageName());
        this.runtimeMap.pushObject("hostVersion", Integer.valueOf(AppUtils.getAppVersionCode()));
        this.runtimeMap.pushObject("hostChannel", ChannelInfo.getInstance().getChannel());
    }

    public String getAction() {
        return this.action;
    }

    /**
     * Stores String.valueOf(value), so numbers become text and null becomes "null".
     */
    public void pushData(String key, Object value) {
        this.dataMap.pushObject(key, String.valueOf(value));
    }

    /**
     * Returns this for chaining; the whole JSON is serialized again on each call, and if put fails
     * the previous content is written back unchanged.
     */
    public AnalyticsEvent putSourceData(String key, Object value) {
        try {
            this.pageSourceJson.put(key, value);
        } catch (Exception e) {
            L.logW("putWithSourceId error", e);
        }
        this.dataMap.pushObject("page_source_id", this.pageSourceJson.toString());
        return this;
    }

    /**
     * The payload has six top-level keys; developer reads the static map, which the constructor
     * has already filled.
     */
    public Map toMap() {
        HashMap hashMap = new HashMap(3);
        hashMap.put("action", getAction());
        hashMap.put("developer", developerInfo.getInternalMap());
        hashMap.put("device", this.deviceMap.getInternalMap());
        hashMap.put("param", this.paramMap.getInternalMap());
        hashMap.put("runtime", this.runtimeMap.getInternalMap());
        hashMap.put("data", this.dataMap.getInternalMap());
        return hashMap;
    }

    /**
     * Returns at once; toMap runs later on the worker thread, so data added before the task starts
     * may still be included, and any Throwable is logged rather than passed to the caller.
     */
    public void reportCount() {
        Executors.get().execute(() -> {
            try {
                ApiHelper.sendTrackEvent(toMap());
                L.logD("count success");
            } catch (Throwable e) {
                L.logW("count error", e);
            }
        });
    }
}
