package com.jalrilin.mirror;

/**
 * Receives mirror tunnel diagnostics from native code.
 */
public interface MirrorTunnelDiagnosticSink {
    /**
     * Called from native code with the name of the tunnel stage being reported.
     */
    void onDiagnostic(String stage);
}
