package preview;

import kotlin.jvm.internal.Intrinsics;

/** Single-use slot for a terminal preview result. */
public final class PreviewResultSlot<T> {
    public T value;
    public boolean offered;
    public boolean consumed;

    /** Consumes the slot once: returns any offered value on the first call, null afterwards. */
    public T take() {
        if (consumed) return null;
        consumed = true;
        T result = value;
        value = null;
        return result;
    }

    /**
     * Offers a value. Returns null when the slot accepted it; returns the rejected
     * [value] when the slot was already consumed. Offering twice is a protocol violation.
     */
    public T offer(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The flag is set before the consumed check, so a rejected offer still counts and any
        // later offer throws.
        if (offered) throw new IllegalStateException("terminal preview result was already offered");
        offered = true;
        // When take already ran, the late value is handed back to the caller instead of being
        // stored.
        if (consumed) return value;
        this.value = value;
        return null;
    }
}
