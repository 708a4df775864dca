/*
 * Adapts DlnaModule.sendPlayerEvent into a one-argument Kotlin function for DlnaPlayerEventBridge.
 * invoke casts the incoming object to DlnaPlaybackEvent, forwards it to the module stored as
 * receiver, and returns Unit.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;

import dlna.DlnaPlaybackEvent;

public final class PlayerEventFunction extends FunctionReference implements Function1 {
    public PlayerEventFunction(Object receiver) {
        super(1, receiver, DlnaModule.class,
                "sendPlayerEvent", "sendPlayerEvent(Ltv/huan/mobile/xiaoyou/cast/dlna/lite/DlnaPlaybackEvent;)V", 0);
    }

    @Override
    public Object invoke(Object event) {
        this.invokeSendPlayerEvent((DlnaPlaybackEvent) event);
        return Unit.INSTANCE;
    }

    public final void invokeSendPlayerEvent(DlnaPlaybackEvent p0) {
        ((DlnaModule) this.receiver).sendPlayerEvent(p0);
    }
}
