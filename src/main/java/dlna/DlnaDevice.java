/*
 * Describes one discovered device as an immutable value built from thirteen strings: identity and
 * discovery fields, descriptive details, and AV transport control, event-subscription and
 * service-type entries. Six fields are required, and the constructor rejects null for them; the
 * other seven may be null. equals, hashCode and toString each cover all thirteen fields in
 * declaration order, so any difference, even in an optional field, makes two devices unequal.
 */
package dlna;

import kotlin.jvm.internal.Intrinsics;

/* data */
public final class DlnaDevice {

    
    /**
     * usn, location, searchTarget and friendlyName are never null once built; hashCode calls
     * hashCode on them directly.
     */
    public final String usn;
    public final String location;
    public final String searchTarget;
    public final String friendlyName;
    /**
     * manufacturer through udn may be null; equals compares them null-safely and hashCode maps
     * null to 0.
     */
    public final String manufacturer;
    public final String manufacturerUrl;
    public final String modelName;
    public final String udn;
    /**
     * avTransportControlUrl and avTransportServiceType are required, while avTransportEventSubUrl,
     * between them, may be null.
     */
    public final String avTransportControlUrl;
    public final String avTransportEventSubUrl;
    public final String avTransportServiceType;
    /**
     * presentationUrl and server are optional and may be null.
     */
    public final String presentationUrl;
    public final String server;

    /**
     * Arguments map by position onto the fields in declaration order, and all are Strings, so
     * swapping two arguments still compiles but stores values in the wrong fields.
     */
    public DlnaDevice(String usn, String location, String searchTarget, String friendlyName, String manufacturer, String manufacturerUrl, String modelName, String udn, String avTransportControlUrl, String avTransportEventSubUrl, String avTransportServiceType, String presentationUrl, String server) {
        // The null checks cover only the six required fields and run before any assignment, so a
        // null there fails before any field is set.
        Intrinsics.checkNotNullParameter(usn, "usn");
        Intrinsics.checkNotNullParameter(location, "location");
        Intrinsics.checkNotNullParameter(searchTarget, "searchTarget");
        Intrinsics.checkNotNullParameter(friendlyName, "friendlyName");
        Intrinsics.checkNotNullParameter(avTransportControlUrl, "avTransportControlUrl");
        Intrinsics.checkNotNullParameter(avTransportServiceType, "avTransportServiceType");
        this.usn = usn;
        this.location = location;
        this.searchTarget = searchTarget;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.manufacturerUrl = manufacturerUrl;
        this.modelName = modelName;
        this.udn = udn;
        this.avTransportControlUrl = avTransportControlUrl;
        this.avTransportEventSubUrl = avTransportEventSubUrl;
        this.avTransportServiceType = avTransportServiceType;
        this.presentationUrl = presentationUrl;
        this.server = server;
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

    public final String getFriendlyName() {
        return this.friendlyName;
    }

    public final String getLocation() {
        return this.location;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DlnaDevice)) {
            return false;
        }
        DlnaDevice dlnaDevice = (DlnaDevice) object;
        // Fields are compared in declaration order with null-safe equality, and the method returns
        // false at the first mismatch; all thirteen must match.
        if (!Intrinsics.areEqual(this.usn, dlnaDevice.usn)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.location, dlnaDevice.location)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.searchTarget, dlnaDevice.searchTarget)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.friendlyName, dlnaDevice.friendlyName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.manufacturer, dlnaDevice.manufacturer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.manufacturerUrl, dlnaDevice.manufacturerUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelName, dlnaDevice.modelName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.udn, dlnaDevice.udn)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.avTransportControlUrl, dlnaDevice.avTransportControlUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.avTransportEventSubUrl, dlnaDevice.avTransportEventSubUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.avTransportServiceType, dlnaDevice.avTransportServiceType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.presentationUrl, dlnaDevice.presentationUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.server, dlnaDevice.server)) {
            return false;
        }
        return true;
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

    @Override
    public int hashCode() {
        // Folds each field as result = result * 31 + fieldHash in declaration order, starting from
        // usn; for fields hashing to a and b the partial value is (a * 31 + b) * 31 before the
        // next field is added. Products may wrap on int overflow.
        int result = ((((this.usn.hashCode() * 31) + this.location.hashCode()) * 31 + this.searchTarget.hashCode()) * 31 + this.friendlyName.hashCode()) * 31;
        String manufacturer = this.manufacturer;
        // serverHash stays 0 unless server is non-null, the same null-to-0 rule the other optional
        // fields use.
        int serverHash = 0;
        int withManufacturer = (result + (manufacturer == null ? 0 : manufacturer.hashCode())) * 31;
        String manufacturerUrl = this.manufacturerUrl;
        int withManufacturerUrl = (withManufacturer + (manufacturerUrl == null ? 0 : manufacturerUrl.hashCode())) * 31;
        String modelName = this.modelName;
        int withModelName = (withManufacturerUrl + (modelName == null ? 0 : modelName.hashCode())) * 31;
        String udn = this.udn;
        // udn and the required avTransportControlUrl are folded in one expression; only udn needs
        // the null guard.
        int withUdn = (((withModelName + (udn == null ? 0 : udn.hashCode())) * 31) + this.avTransportControlUrl.hashCode()) * 31;
        String avTransportEventSubUrl = this.avTransportEventSubUrl;
        // The same pairing as above: avTransportEventSubUrl is guarded, while
        // avTransportServiceType is always non-null.
        int withEventSubUrl = (((withUdn + (avTransportEventSubUrl == null ? 0 : avTransportEventSubUrl.hashCode())) * 31) + this.avTransportServiceType.hashCode()) * 31;
        String presentationUrl = this.presentationUrl;
        int withPresentationUrl = (withEventSubUrl + (presentationUrl == null ? 0 : presentationUrl.hashCode())) * 31;
        String server = this.server;
        if (server != null) {
            serverHash = server.hashCode();
        }
        // The last field is added without a further multiply by 31, which ends the fold.
        return withPresentationUrl + serverHash;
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
    public String toString() {
        // Prints every field, and optional fields that are null appear as the text null.
        return "DlnaDevice(usn=" + this.usn + ", location=" + this.location + ", searchTarget=" + this.searchTarget + ", friendlyName=" + this.friendlyName + ", manufacturer=" + this.manufacturer + ", manufacturerURL=" + this.manufacturerUrl + ", modelName=" + this.modelName + ", udn=" + this.udn + ", avTransportControlUrl=" + this.avTransportControlUrl + ", avTransportEventSubUrl=" + this.avTransportEventSubUrl + ", avTransportServiceType=" + this.avTransportServiceType + ", presentationUrl=" + this.presentationUrl + ", server=" + this.server + ")";
    }
}
