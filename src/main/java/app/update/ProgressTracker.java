/*
 * Counts calls to increment and keeps peak as a high-water mark: raisePeakTo lifts it to the given
 * value capped at count, and raisePeakToCount lifts it to count and reports whether it moved.
 */
package app.update;

public final class ProgressTracker {

    public long count;
    public long peak;

    public ProgressTracker() {
    }

    public final void increment() {
        long current = count;

        this.count = current + 1;
    }

    public final void raisePeakTo(long value) {
        peak = Math.max(peak, Math.min(value, count));
    }

    public final boolean raisePeakToCount() {
        if (count <= peak) {
            return false;
        }
        peak = count;
        return true;
    }

    public final long getCount() {
        return count;
    }

}
