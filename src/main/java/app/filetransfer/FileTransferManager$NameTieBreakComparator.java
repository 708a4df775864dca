package app.filetransfer;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Breaks ties of the primary order by file name, so files with equal timestamps still get a fixed
 * eviction order.
 */
public final class FileTransferManager$NameTieBreakComparator implements Comparator<File> {
    public final Comparator<File> primary;

    public FileTransferManager$NameTieBreakComparator(Comparator<File> primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(File left, File right) {
        int result = primary.compare(left, right);
        if (result != 0) {
            return result;
        }
        return ComparisonsKt.compareValues(left.getName(), right.getName());
    }
}
