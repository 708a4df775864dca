package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Wraps platform version-specific broadcast-receiver registration.
 *
 * <p>Tiramisu introduced an explicit export flag; older versions register normally without it.
 */
public abstract class ReceiverRegistrar {
    /**
     * Registers the receiver and returns whatever the platform call returns. The export choice
     * only reaches the platform on Tiramisu and later.
     */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver,
                                                IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter,
                exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        // Older levels take no export flag, so the exported argument has no effect here.
        return context.registerReceiver(receiver, filter);
    }
}
