/*
 * Orders File objects by last-modified time, oldest first; any other argument type fails the cast
 * to File.
 */
package canvas2d;

import java.io.File;
import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class ModifiedTimeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
    }
}
