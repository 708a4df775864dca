/*
 * Supplies a sort order for discovered devices, used when the discovery results are sorted before
 * they are returned.
 */
package dlna;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

// Orders devices by friendly name, ignoring case.
public final class DeviceNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        String friendlyName = ((DlnaDevice) left).getFriendlyName();
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        String lowerCase = friendlyName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String friendlyName2 = ((DlnaDevice) right).getFriendlyName();
        Locale locale2 = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale2, "getDefault(...)");
        String lowerCase2 = friendlyName2.toLowerCase(locale2);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        return ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
