/*
 * Holds a file together with two callbacks: one run at most once by invalidate and one run at most
 * once by close. Both paths take the same lock and run their callback while holding it, so the two
 * never overlap. Once the handle is closed, invalidate does nothing.
 */
package canvas2d;

import java.io.Closeable;
import java.io.File;

public final class CachedFileHandle implements Closeable {
    public final kotlin.jvm.functions.Function0 closeAction;
    public boolean closed;
    public final File file;
    public final kotlin.jvm.functions.Function0 invalidateAction;
    public boolean invalidated;
    /**
     * Guards closed and invalidated, and serialises both callbacks.
     */
    public final Object lock;

    public CachedFileHandle(File file, kotlin.jvm.functions.Function0 invalidateAction, kotlin.jvm.functions.Function0 closeAction) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(file, "file");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(invalidateAction, "invalidateAction");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(closeAction, "closeAction");
        this.file = file;
        this.invalidateAction = invalidateAction;
        this.closeAction = closeAction;
        this.lock = new Object();
    }

    public final File getFile() {
        return this.file;
    }

    // Runs the invalidate action once, and only while the handle is still open
    public final void invalidate() {
        synchronized (this.lock) {
            if (!this.closed && !this.invalidated) {
                this.invalidated = true;
                this.invalidateAction.invoke();
            }
        }
    }

    @Override
    public void close() {
        synchronized (this.lock) {
            // Invalidation does not block closing: a handle that was invalidated still runs
            // closeAction on its first close, and later calls do nothing.
            if (!this.closed) {
                this.closed = true;
                this.closeAction.invoke();
            }
        }
    }
}
