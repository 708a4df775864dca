// Stand-in for the Hippy SDK (not served by any registry): a list of JS values.
package com.tencent.mtt.hippy.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HippyArray {
    private final ArrayList<Object> list = new ArrayList<>();

    public void pushObject(Object value) { list.add(value); }
    public void pushString(String value) { list.add(value); }
    public void pushInt(int value) { list.add(value); }
    public void pushLong(long value) { list.add(value); }
    public void pushDouble(double value) { list.add(value); }
    public void pushBoolean(boolean value) { list.add(value); }
    public void pushMap(HippyMap value) { list.add(value); }
    public void pushArray(HippyArray value) { list.add(value); }
    public void pushNull() { list.add(null); }

    public Object get(int index) { return list.get(index); }
    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }
    public void clear() { list.clear(); }
    public Object remove(int index) { return list.remove(index); }
    public List<Object> getInternalArray() { return list; }

    public String getString(int index) {
        Object v = list.get(index);
        return v instanceof String ? (String) v : null;
    }
    public int getInt(int index) {
        Object v = list.get(index);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }
    public long getLong(int index) {
        Object v = list.get(index);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
    public double getDouble(int index) {
        Object v = list.get(index);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }
    public boolean getBoolean(int index) {
        Object v = list.get(index);
        return v instanceof Boolean && (Boolean) v;
    }
    public HippyMap getMap(int index) {
        Object v = list.get(index);
        return v instanceof HippyMap ? (HippyMap) v : null;
    }
    public HippyArray getArray(int index) {
        Object v = list.get(index);
        return v instanceof HippyArray ? (HippyArray) v : null;
    }

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        for (Object v : list) {
            json.put(toJsonValue(v));
        }
        return json;
    }

    /** Parses a JSON array text (the form JS passes arguments in) into a HippyArray. */
    public static HippyArray fromJson(String text) throws JSONException {
        return fromJson(new JSONArray(text));
    }

    public static HippyArray fromJson(JSONArray json) {
        HippyArray a = new HippyArray();
        for (int i = 0; i < json.length(); i++) {
            a.pushObject(fromJsonValue(json.opt(i)));
        }
        return a;
    }

    static Object fromJsonValue(Object v) {
        if (v instanceof JSONObject) return HippyMap.fromJson((JSONObject) v);
        if (v instanceof JSONArray) return fromJson((JSONArray) v);
        return v == JSONObject.NULL ? null : v;
    }

    static Object toJsonValue(Object v) {
        if (v instanceof HippyMap) return ((HippyMap) v).toJSONObject();
        if (v instanceof HippyArray) return ((HippyArray) v).toJSONArray();
        if (v == null) return JSONObject.NULL;
        if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
        return String.valueOf(v);
    }

    @Override
    public String toString() { return toJSONArray().toString(); }
}
