/*
 * Tracks how many bitmap bytes are reserved against a fixed positive capacity, with every change
 * made under one shared lock. reserve adds a new amount and returns a BitmapReservation. That
 * reservation later grows, shrinks or releases its share through adjustReservation, so
 * reservedBytes follows the sizes held by open reservations.
 */
package canvas2d;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BitmapBudget {
    public final long capacity;

    @NonNull
    public final Object lock;
    public long reservedBytes;


    /**
     * The capacity is stored before the check, but a zero or negative capacity still throws, so no
     * instance with a non-positive capacity is returned.
     */
    public BitmapBudget(long capacity) {
        super();
        this.capacity = capacity;
        this.lock = new Object();
        if (!(capacity > 0L)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }


    public final long getCapacity() {
        return this.capacity;
    }


    /**
     * Zero bytes is accepted, and negative bytes is INTERNAL_ERROR. With capacity 100 and 70
     * reserved, reserving 30 succeeds and leaves 100 reserved, while 31 fails with OUT_OF_MEMORY
     * and changes nothing. The reservation object is created after the lock is released.
     */
    @NonNull
    public final BitmapReservation reserve(long bytes) throws AssetException {
        if (bytes < 0L) {
            throw new AssetException("INTERNAL_ERROR", "bitmap reservation is invalid", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
        } else {
            synchronized (this.lock) {
                long remaining = this.capacity - this.reservedBytes;
                if (bytes > remaining) {
                    throw new AssetException("OUT_OF_MEMORY", "canvas bitmap budget is already in use", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
                } else {
                    this.reservedBytes += bytes;
                }
            }

            return new BitmapReservation(this, bytes);
        }
    }


    /**
     * Applies only the difference newBytes minus oldBytes, so oldBytes must be the amount the
     * caller currently holds. Shrinking is always accepted; growth must fit the free room. With
     * capacity 100 and 90 reserved, moving from 40 to 60 needs 20 but only 10 is free, so
     * OUT_OF_MEMORY is thrown and the total stays 90. Failures leave through sneakyThrow, so the
     * checked AssetException escapes although the method declares none.
     */
    public final void adjustReservation(long oldBytes, long newBytes) {
        try {
            if (newBytes < 0L) {
                throw new AssetException("INTERNAL_ERROR", "bitmap reservation is invalid", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
            } else {
                synchronized (this.lock) {
                    long delta = newBytes - oldBytes;
                    if (delta > 0L && delta > this.capacity - this.reservedBytes) {
                        throw new AssetException("OUT_OF_MEMORY", "canvas bitmap budget is already in use", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
                    } else {
                        this.reservedBytes += delta;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
