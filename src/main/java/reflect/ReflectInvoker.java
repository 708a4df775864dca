package reflect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * A static method call described by the JS side:
 * {"className": "...", "methodName": "...", "paramTypes": ["int", "java.lang.String"], "args": [1, "a"]}.
 * Primitive types are named as in Java; "paramTypes" and "args" may be left out for no arguments.
 */
public class ReflectInvoker {
    private final JSONObject args;

    public ReflectInvoker(JSONObject args) {
        this.args = args;
    }

    public Object invoke() throws Exception {
        Class<?> cls = Class.forName(args.getString("className"));
        JSONArray types = args.optJSONArray("paramTypes");
        JSONArray values = args.optJSONArray("args");
        int count = types == null ? 0 : types.length();
        Class<?>[] paramTypes = new Class<?>[count];
        Object[] params = new Object[count];
        for (int i = 0; i < count; i++) {
            paramTypes[i] = toClass(types.getString(i));
            params[i] = toValue(paramTypes[i], values == null ? null : values.opt(i));
        }
        Method method = cls.getMethod(args.getString("methodName"), paramTypes);
        return method.invoke(null, params);
    }

    private static Class<?> toClass(String name) throws ClassNotFoundException {
        switch (name) {
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "boolean":
                return boolean.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            default:
                return Class.forName(name);
        }
    }

    /**
     * JSON numbers come as Integer, Long or Double, so they are narrowed to the parameter's type.
     */
    private static Object toValue(Class<?> type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }
}
