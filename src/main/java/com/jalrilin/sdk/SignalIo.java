package com.jalrilin.sdk;

import java.io.IOException;

/**
 * Transport for signal frames that native code drives during localHandshake. It also receives
 * native events and diagnostics.
 */
public interface SignalIo {
    boolean isOpen();

    void sendBinary(byte[] data) throws IOException;

    byte[] receiveBinary() throws IOException, InterruptedException;

    /**
     * Non-blocking receive. Returns the next signal frame, or null if nothing is
     * available right now.
     */
    byte[] pollBinary() throws IOException;

    /**
     * Receives an event emitted by native code.
     */
    void onNativeEvent(String event);

    /**
     * Receives a native diagnostic message together with its level.
     */
    void onNativeDiagnostic(String level, String message);
}
