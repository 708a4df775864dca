/*
 * Holds one share of a BitmapBudget and keeps its own byte count in step with the budget. resize
 * and close each take the reservation's lock before the budget's lock, so the locking order is the
 * same on both paths. After close the share is zero and resize is refused.
 */
package canvas2d;

import androidx.annotation.NonNull;

import java.io.Closeable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BitmapReservation implements Closeable {
    @NonNull
    public final BitmapBudget budget;
    @NonNull
    public final Object lock;
    public boolean closed;
    public long bytes;


    public BitmapReservation(@NonNull BitmapBudget budget, long bytes) {
        super();
        if (budget == null) {
            throw new NullPointerException("budget");
        } else {
            this.budget = budget;
            this.lock = new Object();
            this.bytes = bytes;
        }
    }


    public final long getBytes() {
        return this.bytes;
    }


    /**
     * If the budget refuses the change, the exception skips the assignment below, so the
     * reservation and the budget still agree on the size.
     */
    public final void resize(long newBytes) throws AssetException {
        synchronized (this.lock) {
            if (this.closed) {
                throw new AssetException("INTERNAL_ERROR", "bitmap reservation is closed", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
            } else {
                this.budget.adjustReservation(this.bytes, newBytes);
                this.bytes = newBytes;
            }
        }
    }


    @Override
    public void close() {
        synchronized (this.lock) {
            // A second close does nothing, so the share is returned to the budget only once.
            if (!this.closed) {
                this.budget.adjustReservation(this.bytes, 0L);
                this.bytes = 0L;
                this.closed = true;
            }
        }
    }
}
