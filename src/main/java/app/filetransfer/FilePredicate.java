/*
 * Callback contract that decides, per `File`, whether the file is accepted.
 */
package app.filetransfer;

import java.io.File;

public interface FilePredicate {
    boolean accept(File file);
}
