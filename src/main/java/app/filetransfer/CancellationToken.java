package app.filetransfer;

import java.io.Closeable;

import kotlin.jvm.functions.Function0;

/**
 * The cancellation state of one download. register runs the listener when cancellation comes (at
 * once if it already came); closing the returned handle unregisters it.
 */
public interface CancellationToken extends WriteToken {
    boolean isCancelled();

    void throwIfCancelled() throws DownloadException;

    Closeable register(Function0<?> listener);
}
