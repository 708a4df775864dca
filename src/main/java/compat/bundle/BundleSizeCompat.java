/*
 * Stores a Size or SizeF in a Bundle under a key by delegating to the matching Bundle method after
 * null-checking the bundle and key.
 */
package compat.bundle;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bundle.putSize / putSizeF 的封装。
 */
public final class BundleSizeCompat {

    public static final BundleSizeCompat instance = new BundleSizeCompat();

    /**
     * A null Size value is not rejected here; it goes straight to Bundle.putSize.
     */
    public static final void putSize(Bundle bundle, String key, Size value) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Intrinsics.checkNotNullParameter(key, "key");
        bundle.putSize(key, value);
    }

    /**
     * Same contract as putSize, but for the floating-point SizeF type.
     */
    public static final void putSizeF(Bundle bundle, String key, SizeF value) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Intrinsics.checkNotNullParameter(key, "key");
        bundle.putSizeF(key, value);
    }
}
