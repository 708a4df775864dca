/*
 * Adapts a Kotlin two-argument function to a ResultReceiver, passing each result code and Bundle
 * straight to that function.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class StopResultReceiver extends ResultReceiver {

    public final Function2<Integer, Bundle, Unit> callback;

    /**
     * ResultReceiver posts onReceiveResult to this handler, so the callback runs on the handler's
     * thread.
     */
    public StopResultReceiver(Handler handle, Function2<Integer, Bundle, Unit> receiveResultCallback) {
        super(handle);
        Intrinsics.checkNotNullParameter(handle, "handle");
        Intrinsics.checkNotNullParameter(receiveResultCallback, "receiveResultCallback");
        this.callback = receiveResultCallback;
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {
        this.callback.invoke(resultCode, resultData);
    }
}
