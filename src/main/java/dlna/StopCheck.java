/*
 * Turns the client's static shouldStopDiscover into a Function0 stop check that reports its
 * isCancelled state, for use by discoverDevices.
 */
package dlna;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class StopCheck extends FunctionReferenceImpl implements Function0 {
    public StopCheck(Object receiver) {
        super(0, receiver, DlnaLiteClient.class, "shouldStopDiscover", "shouldStopDiscover()Z", 0);
    }

    @Override
    public final Boolean invoke() {
        return Boolean.valueOf(DlnaLiteClient.shouldStopDiscover((DlnaLiteClient) this.receiver));
    }
}
