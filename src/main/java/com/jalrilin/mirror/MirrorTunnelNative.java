/*
 * Loads the native mirror tunnel library once, when the class initializes, and exposes it through
 * one shared instance. getAvailable reports whether that load succeeded. start returns a handle
 * that the other native methods take as their first argument.
 */
package com.jalrilin.mirror;

/**
 * JNI boundary into the native mirror tunnel library.
 */
public final class MirrorTunnelNative {
    public static final MirrorTunnelNative INSTANCE = new MirrorTunnelNative();
    private static final boolean available;

    static {
        boolean loaded;
        try {
            System.loadLibrary("jalrilin_mirror");
            loaded = true;
        } catch (LinkageError ignored) {
            // A missing or unlinkable library is recorded instead of thrown, so class
            // initialization still completes.
            loaded = false;
        }
        // Assigned once from the local, since a static final field cannot be set in both try and
        // catch.
        available = loaded;
    }

    private MirrorTunnelNative() {
    }

    public final boolean getAvailable() {
        return available;
    }

    public final native long start(
            String endpoint,
            boolean certificatePinningEnabled,
            String pinnedCertificateSha256,
            String handshakeToken,
            String peerId,
            int displayLimit,
            MirrorTunnelEvents events
    );

    public final native int getProxyPort(long handle);

    public final native boolean setSourceReady(long handle, int epoch);

    public final native boolean receiveSignal(long handle, String signalJson);

    public final native void close(long handle);
}
