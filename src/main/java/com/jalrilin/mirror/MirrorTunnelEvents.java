package com.jalrilin.mirror;

/**
 * JNI callbacks emitted by the native mirror tunnel.
 */
public interface MirrorTunnelEvents {
    /**
     * Called from native code with a signalling message as JSON text.
     */
    void onSignal(String signalJson);

    void onState(String state, String detail);

    /**
     * Running byte counts for the tunnel in each direction, as reported by native code.
     */
    void onStats(long uplinkBytes, long downlinkBytes);
}
