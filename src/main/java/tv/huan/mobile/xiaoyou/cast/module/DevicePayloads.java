/*
 * Builds the data objects that describe a discovered DLNA device, its online state and player
 * events. toFindDevicePayload ties the steps together: it asks deviceIdHash for a short id from
 * the device's identifiers, asks parseDeviceAddress to pull a host and port out of the device
 * location, and copies the remaining device fields into an immutable FindDevicePayload. The nested
 * payload classes are plain value holders whose equals and hashCode compare every field. No state
 * is kept between calls, so the shared instance can be used from any thread.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.internal.Util;

import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.CRC32;

import kotlin.jvm.internal.Intrinsics;

import dlna.DlnaDevice;

public final class DevicePayloads {

    /**
     * Single shared instance; the class holds no fields, so every method depends only on its
     * arguments.
     */
    public static final DevicePayloads instance = new DevicePayloads();

    // Bit 2 of the mask means "use the current time as findTime".
    public static FindDevicePayload toFindDevicePayload$default(DevicePayloads payloads, DlnaDevice device,
            long findTime, int mask, Object marker) {
        // Only the value-2 bit of the mask is read, and the marker is ignored. For example, mask 2
        // replaces the caller's findTime with the current clock, while mask 0 or 1 keeps it.
        return payloads.toFindDevicePayload(device, (mask & 2) != 0 ? System.currentTimeMillis() : findTime);
    }

    /**
     * Returns a CRC32 checksum, as hex text, of the device's first usable identifier. The same
     * device gives the same id across scans as long as that identifier does not change.
     */
    public final String deviceIdHash(DlnaDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        // First identifier that is present and not blank, trimmed and lower-cased
        String source = null;
        // The order sets priority: UDN first, then USN, location and friendly name. A device with
        // a blank UDN but a USN is hashed by its USN.
        Iterator iterator = CollectionsKt.listOf(new String[]{
                device.getUdn(),
                device.getUsn(),
                device.getLocation(),
                device.getFriendlyName()
        }).iterator();
        while (iterator.hasNext()) {
            String value = (String) iterator.next();
            if (value != null && !StringsKt.isBlank(value)) {
                // Trimming and lower-casing with a fixed locale make " UUID:ABC " and "uuid:abc"
                // hash to the same id, whatever the phone's language.
                source = StringsKt.trim((CharSequence) value).toString().toLowerCase(Locale.US);
                break;
            }
        }
        // source stays null only when all four values are null or blank; the empty string then
        // falls through to the fallback below.
        String normalized = source != null
            ? source
            : "";
        if (StringsKt.isBlank(normalized)) {
            // Every device with no usable identifier gets this constant, so all such devices share
            // one id.
            normalized = "unknown-dlna-device";
        }
        CRC32 checksum = new CRC32();
        checksum.update(normalized.getBytes(Charsets.UTF_8));
        // The checksum is 32 bits, so unrelated devices can still end up with the same id.
        return Util.toHexString(checksum.getValue());
    }

    /**
     * Several payload fields must be non-null: usn, searchTarget, friendlyName, location,
     * avTransportControlUrl and avTransportServiceType. If the device leaves any of them null, the
     * constructor's null check fails and no payload is returned.
     */
    public final FindDevicePayload toFindDevicePayload(DlnaDevice device, long findTime) {
        Intrinsics.checkNotNullParameter(device, "device");
        // Parsed before the payload is built. If the location cannot be parsed, ip and port are
        // left null and the payload is still created.
        DeviceAddress address = parseDeviceAddress(device.getLocation());
        return new FindDevicePayload(
            deviceIdHash(device),
            device.getUsn(),
            device.getSearchTarget(),
            device.getFriendlyName(),
            device.getLocation(),
            address != null ? address.getHost() : null,
            address != null ? address.getPort() : null,
            device.getManufacturer(),
            device.getManufacturerUrl(),
            device.getModelName(),
            device.getUdn(),
            device.getAvTransportControlUrl(),
            device.getAvTransportEventSubUrl(),
            device.getAvTransportServiceType(),
            device.getPresentationUrl(),
            device.getServer(),
            findTime
        );
    }

    public final OnlineStatusPayload onlineStatusPayload(String deviceId, boolean online) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        return new OnlineStatusPayload(deviceId, online);
    }

    /**
     * Returns null instead of throwing. This covers a null or malformed location, a missing or
     * blank host, and any failure in the URL conversion below.
     */
    public final DeviceAddress parseDeviceAddress(String location) {
        // Any parsing failure yields no address
        try {
            // new URI(null) throws, and the catch turns that into null, so a device with no
            // location simply has no address.
            URI uri = new URI(location);
            // getHost is null when the URI has no scheme or server part, for example a bare path
            // such as "/desc.xml".
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            if (StringsKt.isBlank(host)) {
                host = null;
            }
            if (host == null) {
                return null;
            }
            Integer port = uri.getPort();
            // URI reports -1 when no port is written. Any value of zero or below is treated as
            // absent.
            if (port <= 0) {
                port = null;
            }
            if (port == null) {
                port = uri.toURL().getDefaultPort();
                if (port <= 0) {
                    port = null;
                }
            }
            return new DeviceAddress(host, port);
        } catch (Throwable e) {
            return null;
        }
    }

    public final PlayerEventPayload playerEventPayload(String deviceId, String eventName) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        return new PlayerEventPayload(deviceId, eventName);
    }

    /**
     * Host and optional port taken from a device location. The host is never null, and the port is
     * null when neither the location nor its scheme gives one.
     */
    public static final class DeviceAddress {
        public final String host;
        public final Integer port;

        public DeviceAddress(String host, Integer port) {
            Intrinsics.checkNotNullParameter(host, "host");
            this.host = host;
            this.port = port;
        }

        public final String getHost() {
            return this.host;
        }

        public final Integer getPort() {
            return this.port;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DeviceAddress)) return false;
            DeviceAddress that = (DeviceAddress) other;
            if (!Intrinsics.areEqual(this.host, that.host)) return false;
            if (!Intrinsics.areEqual(this.port, that.port)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = host.hashCode();
            result = 31 * result + (port != null ? port.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "DeviceAddress(host=" + host + ", port=" + port + ")";
        }
    }

    /**
     * Full discovery record sent for one device. The fields checked in the constructor are never
     * null. The others may be null, which is why hashCode guards only those.
     */
    public static final class FindDevicePayload {
        public final String id;
        public final String usn;
        public final String searchTarget;
        public final String friendlyName;
        public final String location;
        /**
         * Host parsed from location, not a separately resolved address, so it can be a name as
         * well as an IP.
         */
        public final String ip;
        public final Integer port;
        public final String manufacturer;
        public final String manufacturerUrl;
        public final String modelName;
        public final String udn;
        public final String avTransportControlUrl;
        public final String avTransportEventSubUrl;
        public final String avTransportServiceType;
        public final String presentationUrl;
        public final String server;
        /**
         * Part of equals and hashCode. Two records for the same device made at different times are
         * therefore not equal.
         */
        public final long findTime;

        public FindDevicePayload(
            String id,
            String usn,
            String searchTarget,
            String friendlyName,
            String location,
            String ip,
            Integer port,
            String manufacturer,
            String manufacturerUrl,
            String modelName,
            String udn,
            String avTransportControlUrl,
            String avTransportEventSubUrl,
            String avTransportServiceType,
            String presentationUrl,
            String server,
            long findTime) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(usn, "usn");
            Intrinsics.checkNotNullParameter(searchTarget, "searchTarget");
            Intrinsics.checkNotNullParameter(friendlyName, "friendlyName");
            Intrinsics.checkNotNullParameter(location, "location");
            Intrinsics.checkNotNullParameter(avTransportControlUrl, "avTransportControlUrl");
            Intrinsics.checkNotNullParameter(avTransportServiceType, "avTransportServiceType");
            this.id = id;
            this.usn = usn;
            this.searchTarget = searchTarget;
            this.friendlyName = friendlyName;
            this.location = location;
            this.ip = ip;
            this.port = port;
            this.manufacturer = manufacturer;
            this.manufacturerUrl = manufacturerUrl;
            this.modelName = modelName;
            this.udn = udn;
            this.avTransportControlUrl = avTransportControlUrl;
            this.avTransportEventSubUrl = avTransportEventSubUrl;
            this.avTransportServiceType = avTransportServiceType;
            this.presentationUrl = presentationUrl;
            this.server = server;
            this.findTime = findTime;
        }

        public final String getAvTransportControlUrl() {
            return this.avTransportControlUrl;
        }

        public final String getAvTransportEventSubUrl() {
            return this.avTransportEventSubUrl;
        }

        public final String getAvTransportServiceType() {
            return this.avTransportServiceType;
        }

        public final long getFindTime() {
            return this.findTime;
        }

        public final String getFriendlyName() {
            return this.friendlyName;
        }

        public final String getId() {
            return this.id;
        }

        public final String getIp() {
            return this.ip;
        }

        public final String getLocation() {
            return this.location;
        }

        public final String getManufacturer() {
            return this.manufacturer;
        }

        public final String getManufacturerUrl() {
            return this.manufacturerUrl;
        }

        public final String getModelName() {
            return this.modelName;
        }

        public final Integer getPort() {
            return this.port;
        }

        public final String getPresentationUrl() {
            return this.presentationUrl;
        }

        public final String getSearchTarget() {
            return this.searchTarget;
        }

        public final String getServer() {
            return this.server;
        }

        public final String getUdn() {
            return this.udn;
        }

        public final String getUsn() {
            return this.usn;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof FindDevicePayload)) return false;
            FindDevicePayload that = (FindDevicePayload) other;
            if (!Intrinsics.areEqual(this.id, that.id)) return false;
            if (!Intrinsics.areEqual(this.usn, that.usn)) return false;
            if (!Intrinsics.areEqual(this.searchTarget, that.searchTarget)) return false;
            if (!Intrinsics.areEqual(this.friendlyName, that.friendlyName)) return false;
            if (!Intrinsics.areEqual(this.location, that.location)) return false;
            if (!Intrinsics.areEqual(this.ip, that.ip)) return false;
            if (!Intrinsics.areEqual(this.port, that.port)) return false;
            if (!Intrinsics.areEqual(this.manufacturer, that.manufacturer)) return false;
            if (!Intrinsics.areEqual(this.manufacturerUrl, that.manufacturerUrl)) return false;
            if (!Intrinsics.areEqual(this.modelName, that.modelName)) return false;
            if (!Intrinsics.areEqual(this.udn, that.udn)) return false;
            if (!Intrinsics.areEqual(this.avTransportControlUrl, that.avTransportControlUrl))
                return false;
            if (!Intrinsics.areEqual(this.avTransportEventSubUrl, that.avTransportEventSubUrl))
                return false;
            if (!Intrinsics.areEqual(this.avTransportServiceType, that.avTransportServiceType))
                return false;
            if (!Intrinsics.areEqual(this.presentationUrl, that.presentationUrl)) return false;
            if (!Intrinsics.areEqual(this.server, that.server)) return false;
            if (this.findTime != that.findTime) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Fields the constructor requires are hashed directly. Nullable ones add 0 when
            // absent, matching the null-safe comparison in equals.
            int result = id.hashCode();
            result = 31 * result + usn.hashCode();
            result = 31 * result + searchTarget.hashCode();
            result = 31 * result + friendlyName.hashCode();
            result = 31 * result + location.hashCode();
            result = 31 * result + (ip != null ? ip.hashCode() : 0);
            result = 31 * result + (port != null ? port.hashCode() : 0);
            result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = 31 * result + (manufacturerUrl != null ? manufacturerUrl.hashCode() : 0);
            result = 31 * result + (modelName != null ? modelName.hashCode() : 0);
            result = 31 * result + (udn != null ? udn.hashCode() : 0);
            result = 31 * result + avTransportControlUrl.hashCode();
            result = 31 * result + (avTransportEventSubUrl != null ?
                avTransportEventSubUrl.hashCode() : 0);
            result = 31 * result + avTransportServiceType.hashCode();
            result = 31 * result + (presentationUrl != null ? presentationUrl.hashCode() : 0);
            result = 31 * result + (server != null ? server.hashCode() : 0);
            result = 31 * result + Long.hashCode(findTime);
            return result;
        }

        @Override
        public String toString() {
            return "FindDevicePayload(id=" + id + ", usn=" + usn + ", searchTarget=" + searchTarget + ", friendlyName=" + friendlyName + ", location=" + location + ", ip=" + ip + ", port=" + port + ", manufacturer=" + manufacturer + ", manufacturerURL=" + manufacturerUrl + ", modelName=" + modelName + ", udn=" + udn + ", avTransportControlUrl=" + avTransportControlUrl + ", avTransportEventSubUrl=" + avTransportEventSubUrl + ", avTransportServiceType=" + avTransportServiceType + ", presentationUrl=" + presentationUrl + ", server=" + server + ", findTime=" + findTime + ")";
        }
    }

    /**
     * Pairs a device id with whether the device is reachable. The id is required; the constructor
     * checks that it is not null.
     */
    public static final class OnlineStatusPayload {
        public final String id;
        public final boolean online;

        public OnlineStatusPayload(String id, boolean online) {
            Intrinsics.checkNotNullParameter(id, "id");
            this.id = id;
            this.online = online;
        }

        public final String getId() {
            return this.id;
        }

        public final boolean getOnline() {
            return this.online;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof OnlineStatusPayload)) return false;
            OnlineStatusPayload that = (OnlineStatusPayload) other;
            if (!Intrinsics.areEqual(this.id, that.id)) return false;
            if (this.online != that.online) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + Boolean.hashCode(online);
            return result;
        }

        @Override
        public String toString() {
            return "OnlineStatusPayload(id=" + id + ", online=" + online + ")";
        }
    }

    /**
     * Pairs a device id with the name of a player event. Both values are required to be non-null.
     */
    public static final class PlayerEventPayload {
        public final String id;
        public final String eventName;

        public PlayerEventPayload(String id, String eventName) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            this.id = id;
            this.eventName = eventName;
        }

        public final String getEventName() {
            return this.eventName;
        }

        public final String getId() {
            return this.id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PlayerEventPayload)) return false;
            PlayerEventPayload that = (PlayerEventPayload) other;
            if (!Intrinsics.areEqual(this.id, that.id)) return false;
            if (!Intrinsics.areEqual(this.eventName, that.eventName)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + eventName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "PlayerEventPayload(id=" + id + ", eventName=" + eventName + ")";
        }
    }
}
