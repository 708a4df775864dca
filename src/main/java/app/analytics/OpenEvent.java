/*
 * Defines the open event, with action es_open. Each setter stores one field under an es_ key and
 * returns this, so calls can be chained before upload.
 */
package app.analytics;

public class OpenEvent extends BaseEvent {
    public OpenEvent() {
        super("es_open");
    }

    public OpenEvent setTime(long time) {
        // The time is stored as its decimal string.
        put("es_time", time);
        return this;
    }

    public OpenEvent setMessage(String message) {
        put("es_msg", message);
        return this;
    }

    public OpenEvent setTargetPackage(String packageName) {
        put("es_espkg", packageName);
        return this;
    }

    public OpenEvent setEsState(int state) {
        put("es_esstate", state);
        return this;
    }

    public OpenEvent setType(String type) {
        put("es_type", type);
        return this;
    }

    public OpenEvent setEsVersion(String version) {
        put("es_esver", version);
        return this;
    }
}
