package app.media2;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.modules.Promise;

import dradelor.bridge.PromiseBuilder;

import ipc.BinderCallException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class MirrorKt {
    public static final TaskQueue appLaunchTag = new TaskQueue("app-launch");
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    /**
     * The receiver is ignored; any object yields the application context.
     */
    public static final Context appContext(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        Application app = Utils.getApp();
        Intrinsics.checkNotNullExpressionValue(app, "getApp(...)");
        return app;
    }

    public static final TaskQueue getAppLaunchTag() {
        return appLaunchTag;
    }

    public static final CoroutineScope getScope() {
        return scope;
    }

    /**
     * A missing key gives defaultValue. A Number is true when its intValue is nonzero, so 0.5
     * reads as false. A String goes through toBooleanStrictOrNull first and then an integer parse, so "2" is true and
     * "0" is false. Anything else, and any other type, gives defaultValue.
     */
    public static final boolean getBooleanOrDefault(Bundle bundle, String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(bundle, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        if (!bundle.containsKey(key)) {
            return defaultValue;
        }
        Object obj = bundle.get(key);
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        } else if (obj instanceof String) {
            Boolean parsed = StringsKt.toBooleanStrictOrNull((String) obj);
            if (parsed != null) {
                return parsed.booleanValue();
            }
            Integer intOrNull = StringsKt.toIntOrNull((String) obj);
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
        Intrinsics.checkNotNullParameter(bundle, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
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
            Integer intOrNull = StringsKt.toIntOrNull((String) obj);
            return intOrNull != null ? intOrNull.intValue() : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Zero, negative, missing and unreadable values all fall back to defaultValue, and the default
     * itself is returned unchecked.
     */
    public static final int getPositiveIntOrDefault(Bundle bundle, String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(bundle, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        Integer value = getIntOrDefault(bundle, key, defaultValue);
        return (value == null || value.intValue() <= 0) ? defaultValue : value.intValue();
    }

    /**
     * Mask bit 2 sets flags to 0, an ordinary two-way call. Bit 4 swaps in a request that writes
     * nothing after the interface token. marker is not read.
     */
    public static Object transactWithDefaults$default(IBinder iBinder, int code, int flags, Function1 request, Function1 response, int mask, Object marker) {
        if ((mask & 2) != 0) {
            flags = 0;
        }
        if ((mask & 4) != 0) {
            request = new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return emptyRequest((Parcel) obj);
                }
            };
        }
        return transactWith(iBinder, code, flags, request, response);
    }

    public static final Object transactWith(IBinder iBinder, final int code, final int flags, final Function1 request, final Function1 response) {
        Intrinsics.checkNotNullParameter(iBinder, "<this>");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "response");
        return ParcelPool.Companion.use(new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return MirrorKt.doTransact(request, iBinder, code, flags, response, (ParcelPool) obj);
            }
        });
    }

    public static final Unit emptyRequest(Parcel it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Unit.INSTANCE;
    }

    public static final Object doTransact(Function1 request, IBinder iBinder, int code, int flags, Function1 response, ParcelPool uriValidator) {
        try {
            Intrinsics.checkNotNullParameter(uriValidator, "scope");
            Parcel data = uriValidator.obtainParcel();
            // The token is written before the request payload, the order in which Binder's
            // enforceInterface reads it.
            data.writeInterfaceToken("MirrorServiceBinder");
            request.invoke(data);
            Parcel reply = uriValidator.obtainParcel();
            // false means the remote did not handle this code, and the reply is then not read.
            if (!iBinder.transact(code, data, reply, flags)) {
                throw new BinderCallException(-1, "opt not handled: " + code);
            }
            return response.invoke(reply);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final PromiseBuilder wrapPromise(Promise promise) {
        Intrinsics.checkNotNullParameter(promise, "<this>");
        PromiseBuilder promiseBuilder = PromiseBuilder.create(promise);
        Intrinsics.checkNotNullExpressionValue(promiseBuilder, "wrapper(...)");
        return promiseBuilder;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
