package dlna2;

import java.util.Map;

/**
 * One SSDP search reply or alive notification, over its header map with lower-cased names.
 */
public final class SsdpResponse {
    public final Map<String, String> headers;

    public SsdpResponse(Map<String, String> headers) {
        this.headers = headers;
    }

    public final String getLocation() {
        return headers.get("location");
    }

    public final String getSearchTarget() {
        return headers.get("st");
    }

    public final String getUsn() {
        return headers.get("usn");
    }

    public final String getServer() {
        return headers.get("server");
    }
}
