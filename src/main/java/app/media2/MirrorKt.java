package app.media2;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.modules.Promise;

import dradelor.bridge.PromiseBuilder;

import fa.c0_2;
import fa.y_2;

import continuation.c1_2;
import continuation.m0_2;
import continuation.n0_2;
import continuation.u2_2;

import h9.s_2;

import ipc.BinderCallException;

import x9.l_2;

public abstract class MirrorKt {
    public static final TaskQueue appLaunchTag = new TaskQueue("app-launch");
    public static final m0_2 scope = n0_2.a(u2_2.b(null, 1, null).B0(c1_2.a()));

    /**
     * The receiver is ignored; any object yields the application context.
     */
    public static final Context appContext(Object obj) {
        y9.l_2.e(obj, "<this>");
        Application app = Utils.getApp();
        y9.l_2.d(app, "getApp(...)");
        return app;
    }

    public static final TaskQueue getAppLaunchTag() {
        return appLaunchTag;
    }

    public static final m0_2 getScope() {
        return scope;
    }

    /**
     * A missing key gives defaultValue. A Number is true when its intValue is nonzero, so 0.5
     * reads as false. A String goes through P0 first and then an integer parse, so "2" is true and
     * "0" is false. Anything else, and any other type, gives defaultValue.
     */
    public static final boolean getBooleanOrDefault(Bundle bundle, String key, boolean defaultValue) {
        y9.l_2.e(bundle, "<this>");
        y9.l_2.e(key, "key");
        if (!bundle.containsKey(key)) {
            return defaultValue;
        }
        Object obj = bundle.get(key);
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        } else if (obj instanceof String) {
            Boolean parsed = c0_2.P0((String) obj);
            if (parsed != null) {
                return parsed.booleanValue();
            }
            Integer intOrNull = y_2.o((String) obj);
            Boolean boolValueOf = intOrNull != null ? Boolean.valueOf(intOrNull.intValue() != 0) : null;
            return boolValueOf != null ? boolValueOf.booleanValue() : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Narrowing follows Java casts. A Long keeps its low 32 bits, so 4294967297 becomes 1. A Float
     * or Double truncates toward zero (2.9 becomes 2) and saturates (1e10 becomes 2147483647), and
     * NaN becomes 0.
     */
    public static final int getIntOrDefault(Bundle bundle, String key, int defaultValue) {
        y9.l_2.e(bundle, "<this>");
        y9.l_2.e(key, "key");
        if (!bundle.containsKey(key)) {
            return defaultValue;
        }
        Object obj = bundle.get(key);
        if (obj instanceof Integer) {
            return ((Number) obj).intValue();
        } else if (obj instanceof Long) {
            return (int) ((Number) obj).longValue();
        } else if (obj instanceof Float) {
            return (int) ((Number) obj).floatValue();
        } else if (obj instanceof Double) {
            return (int) ((Number) obj).doubleValue();
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj instanceof String) {
            Integer intOrNull = y_2.o((String) obj);
            return intOrNull != null ? intOrNull.intValue() : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Zero, negative, missing and unreadable values all fall back to defaultValue, and the default
     * itself is returned unchecked.
     */
    public static final int getPositiveIntOrDefault(Bundle bundle, String key, int defaultValue) {
        y9.l_2.e(bundle, "<this>");
        y9.l_2.e(key, "key");
        Integer value = getIntOrDefault(bundle, key, defaultValue);
        return (value == null || value.intValue() <= 0) ? defaultValue : value.intValue();
    }

    /**
     * Mask bit 2 sets flags to 0, an ordinary two-way call. Bit 4 swaps in a request that writes
     * nothing after the interface token. marker is not read.
     */
    public static Object transactWithDefaults$default(IBinder iBinder, int code, int flags, l_2 request, l_2 response, int mask, Object marker) {
        if ((mask & 2) != 0) {
            flags = 0;
        }
        if ((mask & 4) != 0) {
            request = new l_2() {
                @Override
                public final Object b(Object obj) {
                    return emptyRequest((Parcel) obj);
                }
            };
        }
        return transactWith(iBinder, code, flags, request, response);
    }

    public static final Object transactWith(IBinder iBinder, final int code, final int flags, final l_2 request, final l_2 response) {
        y9.l_2.e(iBinder, "<this>");
        y9.l_2.e(request, "request");
        y9.l_2.e(response, "response");
        return UriValidator.Companion.execute(new l_2() {
            @Override
            public final Object b(Object obj) {
                return MirrorKt.doTransact(request, iBinder, code, flags, response, (UriValidator) obj);
            }
        });
    }

    public static final s_2 emptyRequest(Parcel it) {
        y9.l_2.e(it, "it");
        return s_2.a;
    }

    public static final Object doTransact(l_2 request, IBinder iBinder, int code, int flags, l_2 response, UriValidator uriValidator) {
        try {
            y9.l_2.e(uriValidator, "scope");
            Parcel data = uriValidator.obtain();
            // The token is written before the request payload, the order in which Binder's
            // enforceInterface reads it.
            data.writeInterfaceToken("MirrorServiceBinder");
            request.b(data);
            Parcel reply = uriValidator.obtain();
            // false means the remote did not handle this code, and the reply is then not read.
            if (!iBinder.transact(code, data, reply, flags)) {
                throw new BinderCallException(-1, "opt not handled: " + code);
            }
            return response.b(reply);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final PromiseBuilder wrapPromise(Promise promise) {
        y9.l_2.e(promise, "<this>");
        PromiseBuilder promiseBuilder = PromiseBuilder.wrapper(promise);
        y9.l_2.d(promiseBuilder, "wrapper(...)");
        return promiseBuilder;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
