/*
 * Buffers encoded frames in a priority queue that take blocks on. When timeoutMillis is zero,
 * offer adds frames straight to the main queue. When it is positive, frames first collect in a
 * delayed priority queue. Once the timeout has elapsed since the first offer, each later offer
 * also moves the delayed queue's head into the main queue. reset clears both queues and restarts
 * the delay window.
 */
package app.codec;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.frame.EncodedFrame;
import x9.p_2;

public final class PriorityTaskQueue {
    /**
     * Checked only in offer; the underlying queue is unbounded, so the cap holds only for frames
     * added through offer.
     */
    public int capacity;
    public AtomicBoolean delayActive;
    public PriorityBlockingQueue delayedQueue;
    public final PriorityBlockingQueue queue;
    public long startTime;
    /**
     * A value of zero or less bypasses the delayed queue entirely.
     */
    public long timeoutMillis;

    public PriorityTaskQueue(int capacity) {
        this.capacity = capacity;
        int initialCapacity = this.capacity;
        // Both orders compare frames by their info priority through MediaUtils.compare, so each
        // queue's head is the frame that sorts lowest.
        p_2 queueOrder = (first, second) -> compareItems((EncodedFrame) first, (EncodedFrame) second);
        this.queue = new PriorityBlockingQueue<>(initialCapacity, (first, second) -> applyQueueComparator(queueOrder, first, second));
        p_2 delayedOrder = (first, second) -> compareDelayed((EncodedFrame) first, (EncodedFrame) second);
        this.delayedQueue = new PriorityBlockingQueue<>(200, (first, second) -> applyDelayedComparator(delayedOrder, first, second));
        this.delayActive = new AtomicBoolean(false);
    }

    public static final int compareDelayed(EncodedFrame encodedFrame, EncodedFrame encodedFrame2) {
        return MediaUtils.compare(encodedFrame.getInfo().getPriority(), encodedFrame2.getInfo().getPriority());
    }

    public static final int applyDelayedComparator(p_2 order, Object first, Object second) {
        return ((Number) order.l(first, second)).intValue();
    }

    public static final int compareItems(EncodedFrame encodedFrame, EncodedFrame encodedFrame2) {
        return MediaUtils.compare(encodedFrame.getInfo().getPriority(), encodedFrame2.getInfo().getPriority());
    }

    public static final int applyQueueComparator(p_2 order, Object first, Object second) {
        return ((Number) order.l(first, second)).intValue();
    }

    public final void reset() {
        this.queue.clear();
        this.delayedQueue.clear();
        this.startTime = 0L;
        this.delayActive.set(false);
    }

    public final EncodedFrame take() {
        try {
            return (EncodedFrame) this.queue.take();
        } catch (InterruptedException e) {
            throw rethrow(e);
        }
    }

    public final boolean offer(EncodedFrame encodedFrame) {
        try {
            // Only the main queue's size is checked, so frames held in the delayed queue do not
            // count toward capacity.
            if (this.queue.size() >= this.capacity) {
                return false;
            }
            // Once the timeout has passed since the first offer, delayed items start moving to the main queue.
            if (this.timeoutMillis > 0 && !this.delayActive.get()) {
                // A startTime of zero means the delay window has not started yet.
                if (this.startTime == 0) {
                    this.startTime = Clock.elapsedRealtimeMillis();
                }
                if (Clock.elapsedRealtimeMillis() - this.startTime >= this.timeoutMillis) {
                    // Once set, the flag stays true until reset.
                    this.delayActive.set(true);
                }
            }
            try {
                if (this.timeoutMillis > 0) {
                    // With a 500 ms timeout, offers in the first 500 ms only fill delayedQueue.
                    // After that, each offer adds one frame and moves one, so the backlog keeps
                    // its size. take cannot block because a frame was just added.
                    this.delayedQueue.add(encodedFrame);
                    if (this.delayActive.get()) {
                        this.queue.add(this.delayedQueue.take());
                    }
                } else {
                    this.queue.add(encodedFrame);
                }
                return true;
            } catch (IllegalStateException unused) {
                return false;
            }
        } catch (InterruptedException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
