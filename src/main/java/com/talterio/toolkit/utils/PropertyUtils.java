/*
 * Reads Android system properties by looking up the hidden SystemProperties class through
 * reflection on each call and invoking the static getter that matches the value type, passing the
 * caller's default along.
 */
package com.talterio.toolkit.utils;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, reached by reflection).
 */
public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static boolean getBoolean(String key, boolean def) {
        // The unboxing cast holds because a failed lookup returns def, which is already boxed to
        // the same type.
        return (Boolean) get("getBoolean", boolean.class, key, def);
    }

    public static int getInt(String key, int def) {
        return (Integer) get("getInt", int.class, key, def);
    }

    public static long getLong(String key, long def) {
        return (Long) get("getLong", long.class, key, def);
    }

    public static String getString(String key, String def) {
        return (String) get("get", String.class, key, def);
    }

    /**
     * Calls SystemProperties.name(key, def); any failure gives def.
     */
    private static Object get(String name, Class<?> type, String key, Object def) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod(name, String.class, type);
            // The receiver is null because the getters are static.
            return method.invoke(null, key, def);
        } catch (Throwable tr) {
            return def;
        }
    }
}
