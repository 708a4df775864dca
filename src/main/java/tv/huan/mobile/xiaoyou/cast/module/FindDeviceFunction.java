/*
 * Adapts DlnaModule.cacheAndSendFindDeviceEvent into a one-argument Kotlin function that
 * startDiscovery calls for each found device. invoke casts its argument to DlnaDevice, forwards it
 * to the module stored as receiver, and returns Unit.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;

import dlna.DlnaDevice;

public final class FindDeviceFunction extends FunctionReference implements Function1 {
    public FindDeviceFunction(Object receiver) {
        super(1, receiver, DlnaModule.class, "cacheAndSendFindDeviceEvent",
                "cacheAndSendFindDeviceEvent(Ltv/huan/mobile/xiaoyou/cast/dlna/lite/DlnaDevice;)V", 0);
    }

    @Override
    public Object invoke(Object device) {
        this.invokeSendFindDeviceEvent((DlnaDevice) device);
        return Unit.INSTANCE;
    }

    public final void invokeSendFindDeviceEvent(DlnaDevice p0) {
        ((DlnaModule) this.receiver).cacheAndSendFindDeviceEvent(p0);
    }
}
