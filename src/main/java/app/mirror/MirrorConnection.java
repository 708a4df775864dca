/*
 * Abstract base that is both a service connection and a binder death recipient; it adds no
 * members.
 */
package app.mirror;

import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class MirrorConnection implements ServiceConnection, IBinder.DeathRecipient {
}
