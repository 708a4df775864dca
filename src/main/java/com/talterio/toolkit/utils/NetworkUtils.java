/*
 * Answers questions about the device's current connection: the Wi-Fi name and address come through
 * WifiManager, the addresses of other interfaces through NetworkInterface, and the active
 * network's kind and state through ConnectivityManager. Every system service is reached through
 * the Application from Utils.getApp, and the Wi-Fi helpers share getWifiInfo. A missing connection
 * is not an error here: these methods return an empty string, NETWORK_NO or false.
 */
package com.talterio.toolkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkUtils {

    public enum NetworkType {
        NETWORK_ETHERNET,
        NETWORK_WIFI,
        NETWORK_5G,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    private NetworkUtils() {
    }

    /**
     * SSID of the connected Wi-Fi without its quotes; "" when there is none.
     */
    public static String getSSID() {
        WifiInfo info = getWifiInfo();
        if (info == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        // Quotes are stripped only when both ends carry one and something lies between them, so
        // "Home" with its quotes gives Home, while a value made of just two quote marks comes back
        // unchanged.
        if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The device's address on the local network: for IPv4 the connected Wi-Fi's address first,
     * else the first address of an interface that is up and not loopback. "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        if (useIPv4) {
            WifiInfo info = getWifiInfo();
            // A missing WifiInfo or an address of 0 means Wi-Fi has no IPv4 address, so the lookup
            // falls through to the interface scan below.
            int ip = info == null ? 0 : info.getIpAddress();
            // For example 0x0100A8C0 is read low byte first and gives 192.168.0.1.
            if (ip != 0) {
                // WifiInfo keeps the address in little-endian order.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
            }
        }
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Interfaces that are down or loopback are skipped; the first matching address of
                // the first remaining interface wins, in the order the platform lists them.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    String hostAddress = inetAddress.getHostAddress();
                    boolean isIPv4 = inetAddress instanceof Inet4Address;
                    if (useIPv4) {
                        if (isIPv4) {
                            return hostAddress;
                        }
                    } else if (!isIPv4) {
                        // The IPv6 scope suffix is cut and the rest upper-cased, so fe80::1%wlan0
                        // becomes FE80::1.
                        int index = hostAddress.indexOf('%');
                        return index < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, index).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, such as a SocketException, is printed and
            // treated as no address.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Type of the active network; NETWORK_NO when none is connected.
     */
    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not yet or no longer connected, reads as NETWORK_NO.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile networks are ranked by radio subtype; a subtype not listed here gives
                // NETWORK_UNKNOWN.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetworkType.NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NetworkType.NETWORK_3G;
                    // IWLAN, mobile service carried over Wi-Fi, is counted as 4G together with
                    // LTE.
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.NETWORK_5G;
                    default:
                        return NetworkType.NETWORK_UNKNOWN;
                }
            // Any other transport, such as Bluetooth or VPN, is reported as NETWORK_UNKNOWN.
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Fetched on every call, so the info reflects the connection at that moment; null when the
     * service is missing.
     */
    private static WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) Utils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
