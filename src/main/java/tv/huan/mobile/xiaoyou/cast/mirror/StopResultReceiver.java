package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import x9.p_2;

import y9.Intrinsics;

public final class StopResultReceiver extends ResultReceiver {

    public final p_2 callback;

    /**
     * Because a Handler is given, each result is posted to that handler's thread before reaching
     * the callback.
     */
    public StopResultReceiver(Handler handle, p_2 receiveResultCallback) {
        super(handle);
        Intrinsics.e(handle, "handle");
        Intrinsics.e(receiveResultCallback, "receiveResultCallback");
        this.callback = receiveResultCallback;
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Forwards the result code and bundle unchanged. The bundle may be null, as with code 1
        // from ScreenProjectionService.
        this.callback.l(resultCode, resultData);
    }
}
