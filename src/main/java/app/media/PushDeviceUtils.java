/*
 * Chooses which CastTarget copies an event should go to, and resolves a target for a device id
 * from a cache. Neither method modifies the device or map it is given.
 */
package app.media;

import java.util.List;
import java.util.Map;

import p8.CastTarget;

import y9.Intrinsics;

/**
 * Helpers for choosing the cast targets of a device.
 */
public abstract class PushDeviceUtils {

    /**
     * For the push-stream events sent to a device on port 52358, also returns a copy of
     * the device on port 52359; otherwise returns the device alone.
     */
    public static final List<CastTarget> devicesForEvent(CastTarget device, String eventName) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        // Only a device on port 52358 paired with one of the two push-stream event names takes
        // this branch, and the names must match exactly, including case.
        if (device.getPort() == 52358 && (Intrinsics.areEqual(eventName, "APP_PUSH_STREAM") || Intrinsics.areEqual(eventName, "APP_PUSH_STREAM_STOP"))) {
            CastTarget deviceServices = new CastTarget();
            deviceServices.setName(device.getName());
            deviceServices.setAddress(device.getAddress());
            // The copy keeps the name, address, host, token and secret, and changes only the port
            // to 52359.
            deviceServices.setPort(52359);
            deviceServices.setHost(device.getHost());
            deviceServices.setToken(device.getToken());
            deviceServices.setSecret(device.getSecret());
            return i9.o_2.n(new CastTarget[]{device, deviceServices});
        }
        return i9.n_2.d(device);
    }

    public static final CastTarget findOrCreateDevice(Map cachedDevices, String deviceId, String ip, int port) {
        Intrinsics.checkNotNullParameter(cachedDevices, "cachedDevices");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        CastTarget cached = (CastTarget) cachedDevices.get(deviceId);
        String str = ip;
        if (str == null || str.length() == 0) {
            // An empty or null ip, or a non-positive port, returns the cached entry as it is,
            // which is null when deviceId is not cached.
            return cached;
        }
        if (port <= 0) {
            return cached;
        }
        // With no cached entry the address comparison is false, so cached.getPort() is never
        // reached on null.
        boolean alreadyMatches = Intrinsics.areEqual(cached != null ? cached.getAddress() : null, ip) && cached.getPort() == port;
        if (alreadyMatches) {
            return cached;
        }
        CastTarget target = new CastTarget();
        // The new target gets a fixed name plus the ip and port only; host, token and secret are
        // not set, and it is not added to cachedDevices.
        target.setName("虚拟设备");
        target.setAddress(ip);
        target.setPort(port);
        return target;
    }
}
