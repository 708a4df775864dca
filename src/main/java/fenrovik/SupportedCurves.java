/*
 * Holds a fixed, ordered list of named elliptic curves, secp256r1 first and then secp384r1, shared
 * by the field and its getter.
 */
package fenrovik;

import io.ktor.network.tls.extensions.NamedCurve;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class SupportedCurves {
    public static final List<NamedCurve> curves = CollectionsKt.listOf(new NamedCurve[]{NamedCurve.secp256r1, NamedCurve.secp384r1});

    public static final List<NamedCurve> getCurves() {
        return curves;
    }
}
