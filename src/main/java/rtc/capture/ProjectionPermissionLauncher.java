/*
 * Asks for screen-projection permission by starting RtcProjectionPermissionActivity in a new task,
 * then hands its result Intent to the caller's callback. One static AtomicReference holds the
 * single pending callback, shared by request and onActivityResult.
 */
package rtc.capture;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

import tv.huan.mobile.xiaoyou.cast.ui.screen.RtcProjectionPermissionActivity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * 投屏授权启动器。同一时刻只保留一个待回调请求,新请求会让旧回调收到 null。
 */
public final class ProjectionPermissionLauncher {

    public static final ProjectionPermissionLauncher instance = new ProjectionPermissionLauncher();
    public static final AtomicReference pendingCallback = new AtomicReference(null);

    public final void request(Context context, Function1 callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // getAndSet swaps atomically, so a replaced callback gets null once and never also gets
        // the later result.
        Function1 pending = (Function1) pendingCallback.getAndSet(callback);
        if (pending != null) {
            pending.invoke(null);
        }
        context.startActivity(new Intent(context, RtcProjectionPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public final void onActivityResult(Intent intent) {
        // Clearing the reference before invoking means a repeated or unrequested result finds null
        // and is ignored.
        Function1 callback = (Function1) pendingCallback.getAndSet(null);
        if (callback != null) {
            callback.invoke(intent);
        }
    }
}
