// Stand-in for the Hippy SDK (not served by any registry): a string-keyed map of JS values.
package com.tencent.mtt.hippy.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HippyMap {
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public void pushObject(String key, Object value) { map.put(key, value); }
    public void pushString(String key, String value) { map.put(key, value); }
    public void pushInt(String key, int value) { map.put(key, value); }
    public void pushLong(String key, long value) { map.put(key, value); }
    public void pushDouble(String key, double value) { map.put(key, value); }
    public void pushBoolean(String key, boolean value) { map.put(key, value); }
    public void pushMap(String key, HippyMap value) { map.put(key, value); }
    public void pushArray(String key, HippyArray value) { map.put(key, value); }
    public void pushNull(String key) { map.put(key, null); }

    public Object get(String key) { return map.get(key); }
    public boolean containsKey(String key) { return map.containsKey(key); }
    public Set<String> keySet() { return map.keySet(); }
    public Set<Map.Entry<String, Object>> entrySet() { return map.entrySet(); }
    public Object remove(String key) { return map.remove(key); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public void clear() { map.clear(); }
    public Map<String, Object> getInternalMap() { return map; }

    public String getString(String key) {
        Object v = map.get(key);
        return v instanceof String ? (String) v : null;
    }
    public int getInt(String key) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }
    public long getLong(String key) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
    public double getDouble(String key) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }
    public boolean getBoolean(String key) {
        Object v = map.get(key);
        return v instanceof Boolean && (Boolean) v;
    }
    public HippyMap getMap(String key) {
        Object v = map.get(key);
        return v instanceof HippyMap ? (HippyMap) v : null;
    }
    public HippyArray getArray(String key) {
        Object v = map.get(key);
        return v instanceof HippyArray ? (HippyArray) v : null;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                json.put(e.getKey(), HippyArray.toJsonValue(e.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Builds a map from a JSON object, nesting HippyMap/HippyArray. */
    public static HippyMap fromJson(JSONObject json) {
        HippyMap m = new HippyMap();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            m.pushObject(k, HippyArray.fromJsonValue(json.opt(k)));
        }
        return m;
    }

    @Override
    public String toString() { return toJSONObject().toString(); }
}
