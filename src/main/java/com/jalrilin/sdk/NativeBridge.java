package com.jalrilin.sdk;

/**
 * JNI boundary into the native networking engine.
 */
public final class NativeBridge {



    public static final NativeBridge INSTANCE = new NativeBridge();

    static {
        // Not caught here. A load failure makes class initialisation throw, and later uses of the
        // class then fail with NoClassDefFoundError.
        System.loadLibrary("jalrilin_ffi");
    }

    private NativeBridge() {
    }

    /**
     * Force static-initializer (and therefore libpeerbridge_ffi.so load) to run
     * now rather than lazily on first use.
     */
    public final void ensureLoaded() {
        // no-op: touching the class triggers System.loadLibrary in the static block
    }

    public final native String localHandshake(
            SignalIo signalIo,
            String peerId,
            boolean keepConnected,
            String signalUrl
    );
}
