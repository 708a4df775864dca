/*
 * Puts an IBinder into a Bundle under the given key; only the bundle and key are checked for null,
 * and the binder value is passed through unchecked.
 */
package compat.bundle;

import android.os.Bundle;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bundle.putBinder 的封装。
 */
public final class BundleBinderCompat {

    public static final BundleBinderCompat instance = new BundleBinderCompat();

    public static final void putBinder(Bundle bundle, String key, IBinder value) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Intrinsics.checkNotNullParameter(key, "key");
        bundle.putBinder(key, value);
    }
}
