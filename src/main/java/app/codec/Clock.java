/*
 * Wraps SystemClock's elapsed-realtime clock, which counts since boot including deep sleep, in
 * milli, micro and nano units.
 */
package app.codec;

import android.os.SystemClock;

public final class Clock {
    public static final Clock instance = new Clock();

    public static final long elapsedRealtimeMicros() {
        // Integer division truncates; for example, 1,500,999 ns gives 1,500 µs.
        return elapsedRealtimeNanos() / 1000;
    }

    public static final long elapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static final long elapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
