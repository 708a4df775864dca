/*
 * An Intent subclass that carries its own byte of bit flags next to the Intent's own flags.
 */
package com.jalrevio.sdk.core.utils;

import android.content.Intent;

import java.net.URISyntaxException;

public class EsIntent extends Intent {
    /**
     * This byte is separate from the Intent's int flags. The copy constructor does not copy it, so
     * it starts at 0.
     */
    public byte flags;
    public EsIntent() {
        super();
    }

    public EsIntent(Intent intent) {
        super(intent);
    }

    public EsIntent(String uri) {
        super(uri);
    }
    public static EsIntent fromUri(String uri, int flags)
        throws URISyntaxException {
        return new EsIntent(Intent.parseUri(uri, flags));
    }
    public void addFlag(byte flag){
        flags |= flag;
    }
    public boolean hasFlag(byte flag){
        // True only when every bit of the argument is set. For example, flags 0b0101 with flag
        // 0b0100 gives true, and with 0b0110 gives false; a flag of 0 always gives true.
        return (flags & flag) == flag;
    }

}
