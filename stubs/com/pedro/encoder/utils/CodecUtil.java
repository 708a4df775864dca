// Stand-in for RootEncoder (com.pedro, not served by any registry): how an encoder is picked.
package com.pedro.encoder.utils;

public final class CodecUtil {
    public enum CodecType { FIRST_COMPATIBLE_FOUND, SOFTWARE, HARDWARE, CBR_PRIORITY }
}
