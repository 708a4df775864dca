/*
 * Holds one process-wide on/off flag and notifies each registered callback with the new value
 * whenever the flag actually changes. All state is static, so every caller shares the same flag
 * and listener set.
 */
package app.mirror;

import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ActiveStateNotifier {
    public static final ActiveStateNotifier INSTANCE = new ActiveStateNotifier();
    public static final LinkedHashSet listeners = new LinkedHashSet();
    public static boolean active = false;

    public final void addListener(Function1 listener) {
        listeners.add(listener);
    }

    public final boolean isActive() {
        return active;
    }

    public final void removeListener(Function1 listener) {
        listeners.remove(listener);
    }

    public final void setActive(boolean value) {
        // Setting the current value again returns here, so listeners hear only real transitions.
        if (active == value) {
            return;
        }
        active = value;
        // iterate over a copy so listeners may unregister themselves
        for (Object listener : CollectionsKt.toList(listeners)) {
            ((Function1) listener).invoke(Boolean.valueOf(value));
        }
    }
}
