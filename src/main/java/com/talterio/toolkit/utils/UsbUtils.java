/*
 * Classifies USB devices by class code and asks the user for permission to use one, reporting the
 * answer through a Callback. getDeviceType supplies the class that each isXxxDevice check compares
 * with a UsbConstants value. A permission request registers one shared broadcast receiver held in
 * a static field, then hands UsbManager a PendingIntent carrying the same action string. When the
 * system broadcasts the user's answer, the receiver unregisters itself, clears the static field
 * and passes the granted flag to the callback.
 */
package com.talterio.toolkit.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.receiver.ReceiverRegistrar;
import com.talterio.toolkit.utils.callback.Callback;

public class UsbUtils {
    /**
     * Non-null while a permission request is pending; requestDevicePermission checks it to avoid
     * registering a second receiver.
     */
    public static UsbUtils.RequestUsbDevicePermissionReceiver receiver;

    public static UsbUtils.RequestUsbDevicePermissionReceiver setReceiver(UsbUtils.RequestUsbDevicePermissionReceiver _receiver) {
        receiver = _receiver;
        return _receiver;
    }

    /**
     * Devices that declare their class per interface report class 0, so the first interface's
     * class is used instead. For example, a device with class 0 whose interface 0 has class 1
     * counts as audio. With no interfaces, the 0 is returned unchanged.
     */
    public static int getDeviceType(UsbDevice device) {
        int deviceClass = device.getDeviceClass();
        if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE
                && device.getInterfaceCount() > 0) {
            return device.getInterface(0).getInterfaceClass();
        }
        return deviceClass;
    }

    public static UsbManager getUsbManager() {
        // Looked up afresh on each call through Utils.getApp(); every permission check in this
        // class goes through it.
        return (UsbManager) Utils.getApp().getSystemService(Context.USB_SERVICE);
    }

    /**
     * 判断有无该设备的权限
     *
     * @param device UsbDevice
     * @return 有/没有
     */
    public static boolean hasDevicePermission(UsbDevice device) {
        return getUsbManager().hasPermission(device);
    }

    /**
     * 判断设备是否为音频类型
     *
     * @param device UsbDevice
     * @return true / false
     */
    public static boolean isAudioDevice(UsbDevice device) {
        return isDeviceType(device, UsbConstants.USB_CLASS_AUDIO);
    }

    /**
     * 判断设备是否为某一个类型
     *
     * @param device     UsbDevice
     * @param deviceType 设备类型
     * @return true / false
     * @see {@link #getDeviceType(UsbDevice)}
     * @see android.hardware.usb.UsbConstants
     */
    public static boolean isDeviceType(UsbDevice device, int deviceType) {
        return getDeviceType(device) == deviceType;
    }

    /**
     * 判断设备是否为集线器类型
     *
     * @param device UsbDevice
     * @return true / false
     */
    public static boolean isHubDevice(UsbDevice device) {
        return isDeviceType(device, UsbConstants.USB_CLASS_HUB);
    }

    /**
     * 判断设备是否为打印类型
     *
     * @param device UsbDevice
     * @return true / false
     */
    public static boolean isPrinterDevice(UsbDevice device) {
        return isDeviceType(device, UsbConstants.USB_CLASS_PRINTER);
    }

    /**
     * 判断设备是否为存储类型
     *
     * @param device UsbDevice
     * @return true / false
     */
    public static boolean isStorageDevice(UsbDevice device) {
        return isDeviceType(device, UsbConstants.USB_CLASS_MASS_STORAGE);
    }

    /**
     * 判断设备是否为 video 设备
     *
     * @param device UsbDevice
     * @return true / false
     */
    public static boolean isVideoDevice(UsbDevice device) {
        return isDeviceType(device, UsbConstants.USB_CLASS_VIDEO);
    }

    /**
     * 是否有设备权限
     *
     * @param accessory UsbAccessory
     * @return the boolean
     */
    public static boolean hasDevicePermission(UsbAccessory accessory) {
        return getUsbManager().hasPermission(accessory);
    }

    /**
     * 请求设备权限
     *
     * @param device   the usb device
     * @param callback call with {@code true} if has permission after the permission dialog
     */
    public static void requestDevicePermission(
            UsbDevice device,
            final Callback<Boolean> callback
    ) {
        // While a request is still pending, the existing receiver is reused, so a later call's
        // callback is not stored and only the first caller receives the result.
        if (receiver == null) {
            receiver = new RequestUsbDevicePermissionReceiver(callback);
            ReceiverRegistrar.registerReceiverCompat(
                    Utils.getApp(),
                    receiver,
                    new IntentFilter("ACTION_REQUEST_USB_DEVICE_PERMISSION"),
                    false
            );
        }

        // Restricting the intent to this app's package keeps the broadcast inside the app, where
        // the receiver's filter matches the same action string.
        Intent permissionIntent = new Intent("ACTION_REQUEST_USB_DEVICE_PERMISSION");
        permissionIntent.setPackage(Utils.getApp().getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means every request shares one PendingIntent.
        // FLAG_MUTABLE lets the system add the granted extra to it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                Utils.getApp(), 0, permissionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        // Returns at once; the answer arrives later through the receiver.
        getUsbManager().requestPermission(device, pendingIntent);
    }

    public static final class RequestUsbDevicePermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_REQUEST_USB_DEVICE_PERMISSION".equals(action)) {
                // The receiver is unregistered and the static field cleared before the callback
                // runs, so the next request can register a fresh receiver even if the callback
                // throws.
                Utils.getApp().unregisterReceiver(this);
                UsbUtils.setReceiver(null);
                // Defaults to false when the extra is absent, so a missing value is reported as
                // denied.
                boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                callback.onCallback(isGranted);
            }
        }

        public RequestUsbDevicePermissionReceiver(Callback<Boolean> callback) {
            this.callback = callback;
        }

        /**
         * Raw type; onReceive passes it a Boolean.
         */
        public Callback callback;
    }
}
