/*
 * Wraps another comparator and breaks its ties by comparing the two File arguments' names, so
 * items the delegate sees as equal still get a fixed order.
 */
package canvas2d;

import java.io.File;
import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class NameTieBreakComparator implements Comparator {
    public final Comparator delegate;

    public NameTieBreakComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result = this.delegate.compare(first, second);
        if (result != 0) {
            return result;
        }
        // Names compare as strings, so "a" sorts before "b" when the delegate returns 0.
        return ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
    }
}
