/*
 * Gathers app and device identifiers from static state and a weakly held application Context, and
 * writes them into request URLs or a JSONObject. setContext must be called first; without it the
 * fill methods return the format untouched or leave the JSON unchanged. The hadAgreePrivate flag
 * controls the Android ID and both MAC addresses, which all become "" when it is false. Each MAC
 * lookup first checks the named network interface, then reads the address file of the first
 * matching entry under /sys/class/net.
 */
package dradelor.sdk.huan.log.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import dradelor.sdk.huan.log.HLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * device info
 */
public class DeviceInfoHelper {

    public static final String TAG = DeviceInfoHelper.class.getSimpleName();

    /**
     * Holds the application context rather than the caller's context. setContext fills it once,
     * and getContext reads it.
     */
    public static WeakReference<Context> contextWeakReference;

    /**
     * Defaults to true. When false, getAndId, getEthMac and getWifiMac return "".
     */
    private static boolean hadAgreePrivate = true;

    /**
     * Empty until setUserId is called; it is sent as the first placeholder and as "uid".
     */
    private static String userId = "";

    /**
     * 填充请求的参数
     *
     * @param urlFormat 形如 http://xxx.xxx.xxx?uid=%s&aid=%s 的拼接式样
     * @return 返回最终的请求
     */
    public static String fillGetConfigParams(String urlFormat) {
        Context context = getContext();
        // With no context the format string comes back with its placeholders still in it.
        if (context == null) {
            return urlFormat;
        }

        String aid = getAndId(context);
        String ethMac = getEthMac();
        String wifiMac = getWifiMac();
        String pkg = context.getPackageName();
        String apkVer = getApkVer(context);
        String sdkVer = HLog.getVersion();

        // Eight values are filled by position: uid, aid, eth MAC, wifi MAC, package, app version,
        // SDK version, API level. A format with more specifiers than this throws
        // MissingFormatArgumentException.
        return String.format(urlFormat, userId, aid, ethMac, wifiMac, pkg, apkVer, sdkVer, Build.VERSION.SDK_INT);
    }

    /**
     * 填充请求的参数
     *
     * @param urlFormat 形如 http://xxx.xxx.xxx?uid=%s&aid=%s 的拼接式样
     * @return 返回最终的请求
     */
    public static String fillGetSalvageParams(String urlFormat) {
        Context context = getContext();
        if (context == null) {
            return urlFormat;
        }

        String aid = getAndId(context);
        String ethMac = getEthMac();
        String wifiMac = getWifiMac();

        // Only four values are supplied here, so the format must use no more than four specifiers.
        return String.format(urlFormat, userId, aid, ethMac, wifiMac);
    }

    /**
     * 填充软件和设备信息
     *
     * @param jsonObject 需要操作的对象
     */
    public static void fillSoftAndDeviceInfo(JSONObject jsonObject) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Any exception, such as JSONException or NameNotFoundException, is logged and stops the
        // remaining puts; keys already written stay in the object.
        try {
            jsonObject.put("uid", userId);
            jsonObject.put("aid", getAndId(context));
            jsonObject.put("ethMac", getEthMac());
            jsonObject.put("wifiMac", getWifiMac());
            String pkg = context.getPackageName();
            jsonObject.put("pkg", pkg);
            jsonObject.put("androidVersion", Build.VERSION.SDK_INT);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            String apkVer = packageInfo.versionName;
            jsonObject.put("appVersion", apkVer);
        } catch (Exception e) {
            Log.d(TAG, "fillSoftAndDeviceInfo " + e.getMessage());
        }
    }

    /**
     * 获取应用的ID
     *
     * @param context 上下文
     * @return 应用的ID string
     */
    public static String getAndId(Context context) {
        if (context == null || !hadAgreePrivate) {
            return "";
        }
        // Settings.Secure.getString returns null when the value is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取版本信息
     *
     * @param context 上下文
     * @return 版本信息
     */
    public static String getApkVer(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null if the manifest sets none.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取版本号失败 " + e.getMessage());
        }
        return "";
    }

    /**
     * 获取会弱引用住的Context
     *
     * @return Context or null
     */
    public static Context getContext() {
        // Returns null if setContext was never called or the referent has been collected.
        return contextWeakReference == null ? null : contextWeakReference.get();
    }

    /**
     * 获取CPU的名字
     *
     * @param getHardware getHardware
     * @param itemName    itemName
     * @return 返回CPU名字
     */
    private static String getCpuModel(boolean getHardware, String itemName) {
        // Stays "Unknown" if /proc/cpuinfo cannot be read or no line matches.
        String model = "Unknown";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            // With no item name, getHardware picks "Hardware" or "model name".
            if (itemName == null) {
                itemName = (getHardware) ? "Hardware" : "model name";
            }
            while (true) {
                String line = br.readLine();
                if (line == null) break;
                // The first line containing the name as a substring wins. A line like "Hardware:"
                // with nothing after the colon makes token[1] throw, and model stays "Unknown".
                if (line.contains(itemName)) {
                    String[] token = line.split(":");
                    model = token[1].trim();
                    break;
                }
            }
            br.close();
            fr.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }

    /**
     * 获取网卡地址
     *
     * @return 网卡地址
     */
    public static String getEthMac() {
        if (!hadAgreePrivate) {
            return "";
        }
        String mac = getMacAddressByNetworkInterface("eth0");
        // A missing address or the all-zero-host placeholder counts as unknown and triggers the
        // sysfs fallback.
        if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac)) {
            mac = readAddr("eth");
        }
        return mac;
    }

    /**
     * 获取MAC地址混合算法，获取不到返回空
     *
     * @param interfaceName interfaceName
     * @return 值
     */
    private static String getMacAddressByNetworkInterface(String interfaceName) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface anInterface = networkInterfaces.nextElement();
                if (anInterface == null) continue;
                // Matches the name ignoring case and uses the first such interface with a
                // non-empty hardware address.
                if (!anInterface.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] address = anInterface.getHardwareAddress();
                if (address == null || address.length <= 0) continue;
                StringBuilder hardwareAddressSb = new StringBuilder();
                for (byte b : address) {
                    // Each byte becomes two lowercase hex digits plus a colon, with negative bytes
                    // shown unsigned. For example, bytes 0x0A and 0xAB give "0a:ab:", and the
                    // trailing colon is cut below to leave "0a:ab".
                    hardwareAddressSb.append(String.format("%02x:", b));
                }
                return hardwareAddressSb.substring(0, hardwareAddressSb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取用户id
     *
     * @return 终端用户id
     */
    public static String getUserId() {
        return userId;
    }

    /**
     * 获取wifi地址
     *
     * @return wifi地址
     */
    public static String getWifiMac() {
        if (!hadAgreePrivate) {
            return "";
        }
        String mac = getMacAddressByNetworkInterface("wlan0");
        if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac)) {
            mac = readAddr("wlan");
        }
        return mac;
    }

    /**
     * 根据类型搜索对应，获取Mac 地址
     *
     * @param type 类型
     * @return mac 地址
     */
    public static String readAddr(String type) {
        BufferedReader br = null;
        try {
            File dir = new File("/sys/class/net/");
            File[] files = dir.listFiles();
            // listFiles returns null when the directory cannot be listed.
            if (files == null) return "";
            for (File file : files) {
                // Prefix match, for example "wlan" matches "wlan0". listFiles order is
                // unspecified, so with several matches any one may be read.
                if (file.getName().startsWith(type)) {
                    br = new BufferedReader(new FileReader(new File(file, "address")));
                    // Returns the first line of the address file, or null if it is empty; the
                    // finally block still closes the reader.
                    return br.readLine();
                }
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return "";
    }

    /**
     * 使用弱引用存储Context
     *
     * @param context context
     */
    public static void setContext(Context context) {
        // Only the first call stores a context, and a null argument throws. Later calls are
        // ignored even if the stored referent was collected, in which case getContext keeps
        // returning null.
        if (contextWeakReference == null) {
            contextWeakReference = new WeakReference<>(context.getApplicationContext());
        }
    }

    /**
     * 是否已授权隐私权限
     *
     * @param hadAgreePrivate 是否已授权隐私权限
     */
    public static void setHadAgreePrivate(boolean hadAgreePrivate) {
        // Read on every lookup, so the change applies to the next call.
        DeviceInfoHelper.hadAgreePrivate = hadAgreePrivate;
    }

    /**
     * 设置用户id
     *
     * @param userId 终端用户id
     */
    public static void setUserId(String userId) {
        DeviceInfoHelper.userId = userId;
    }
}
