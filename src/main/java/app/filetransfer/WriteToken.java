package app.filetransfer;

import kotlin.jvm.functions.Function0;

/**
 * Runs a commit so that no cancellation lands in the middle of it.
 */
public interface WriteToken {
    Object run(Function0<?> block) throws DownloadException;
}
