package fenrovik;

import i9.o_2;

import java.util.List;

public abstract class SupportedCurves {
    /**
     * Listed in this order; every caller gets the same list instance.
     */
    public static final List<NamedCurve> curves = o_2.n(new NamedCurve[]{NamedCurve.secp256r1, NamedCurve.secp384r1});

    public static final List<NamedCurve> getCurves() {
        return curves;
    }
}
