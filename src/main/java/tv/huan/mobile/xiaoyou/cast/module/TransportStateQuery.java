/*
 * Wraps DlnaLiteClient.getTransportState as a one-argument Kotlin function for the PLAY phase of
 * awaitPlayback. invoke casts its argument to DlnaDevice and returns the client's transport state
 * string; it behaves the same as StopStateQuery.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;

import dlna.DlnaDevice;
import dlna.DlnaLiteClient;

public final class TransportStateQuery extends FunctionReference implements Function1 {
    public TransportStateQuery(Object receiver) {
        super(1, receiver, DlnaLiteClient.class,
                "getTransportState", "getTransportState(Ltv/huan/mobile/xiaoyou/cast/dlna/lite/DlnaDevice;)Ljava/lang/String;", 0);
    }

    @Override
    public Object invoke(Object device) {
        return this.invokeGetTransportState((DlnaDevice) device);
    }

    public final String invokeGetTransportState(DlnaDevice p0) {
        return ((DlnaLiteClient) this.receiver).getTransportState(p0);
    }
}
