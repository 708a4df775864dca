/*
 * Wraps a raw regex fragment and, when capture is requested, encloses it in parentheses and raises
 * the group index by one, so fragment x with index 2 and capture gives pattern "(x)" and
 * groupIndex 3.
 */
package regex;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RegexGroup {
    public final int groupIndex;
    public final String pattern;

    public RegexGroup(String regexRaw, int index, boolean capture) {
        Intrinsics.checkNotNullParameter(regexRaw, "regexRaw");
        this.pattern = capture ? "(" + regexRaw + ")" : regexRaw;
        this.groupIndex = capture ? index + 1 : index;
    }

    // Default-argument bridge: bit 2 defaults index to 0, bit 4 defaults capture to false
    public /* synthetic */ RegexGroup(String regexRaw, int index, boolean capture, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(regexRaw, (mask & 2) != 0 ? 0 : index, (mask & 4) != 0 ? false : capture);
    }

    public final int getGroupIndex() {
        return this.groupIndex;
    }

    public final String getPattern() {
        return this.pattern;
    }
}
