package app.filetransfer;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders files by last-modified time, oldest first.
 */
public final class FileTransferManager$ModifiedTimeComparator implements Comparator<File> {
    @Override
    public final int compare(File left, File right) {
        return ComparisonsKt.compareValues(left.lastModified(), right.lastModified());
    }
}
