/*
 * Each builder wraps one promise and a map that put, putAll and putJson fill; resolve, send and
 * reject hand that map over, while the value forms skip it and pass their argument straight to the
 * promise.
 */
package dradelor.bridge;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Settles a Hippy Promise: either with a map built up by put/putAll/putJson (resolve, reject) or
 * with a single value (resolveWith, rejectWith, or resolve(value), reject(message)).
 */
public class PromiseBuilder {
    private final Promise promise;
    private final HippyMap map = new HippyMap();

    private PromiseBuilder(Promise promise) {
        this.promise = promise;
    }

    /**
     * The only way to get a builder, since the constructor is private.
     */
    public static PromiseBuilder create(Promise promise) {
        return new PromiseBuilder(promise);
    }

    /**
     * Same as create.
     */
    public static PromiseBuilder wrapper(Promise promise) {
        return create(promise);
    }

    public PromiseBuilder put(String key, Object value) {
        map.pushObject(key, value);
        return this;
    }

    public PromiseBuilder putAll(HippyMap values) {
        // A null map adds nothing.
        if (values != null) {
            for (String key : values.keySet()) {
                map.pushObject(key, values.get(key));
            }
        }
        return this;
    }

    /**
     * Copies each key of the JSON object; nested objects and arrays become HippyMap and HippyArray.
     */
    public PromiseBuilder putJson(JSONObject json) {
        return putAll(toHippyMap(json));
    }

    public void resolve() {
        promise.resolve(map);
    }

    public void resolveWith(Object value) {
        promise.resolve(value);
    }

    /**
     * Overload of resolveWith; with an Object argument it ignores the built map.
     */
    public void resolve(Object value) {
        resolveWith(value);
    }

    /**
     * Resolves with the built map, as resolve() does.
     */
    public void send() {
        resolve();
    }

    public void reject() {
        // Rejects with the map itself as the reason.
        promise.reject(map);
    }

    public void rejectWith(String message) {
        promise.reject(message);
    }

    public void reject(String message) {
        rejectWith(message);
    }

    private static HippyMap toHippyMap(JSONObject json) {
        HippyMap result = new HippyMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.pushObject(key, toHippyValue(json.opt(key)));
        }
        return result;
    }

    /**
     * Recursion follows the JSON nesting: {"a":[1,{"b":null}]} becomes a map whose a is a
     * HippyArray holding 1 and a map with b null.
     */
    private static Object toHippyValue(Object value) {
        if (value instanceof JSONObject) {
            return toHippyMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            HippyArray result = new HippyArray();
            for (int i = 0; i < array.length(); i++) {
                result.pushObject(toHippyValue(array.opt(i)));
            }
            return result;
        }
        // JSONObject.NULL becomes Java null; any other value passes through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
