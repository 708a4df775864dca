/*
 * Implements every SdpObserver callback as a no-op so subclasses override only what they need;
 * onCreateSuccess only rejects a null description.
 */
package rtc.capture;

import org.webrtc.SdpObserver;

import kotlin.jvm.internal.Intrinsics;

public abstract class SdpObserverAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(org.webrtc.SessionDescription desc) {
        Intrinsics.checkNotNullParameter(desc, "desc");
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
