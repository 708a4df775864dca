// Stand-in for the Hippy SDK (not served by any registry): an error raised by the JS side.
package com.tencent.mtt.hippy.common;

public class HippyJsException extends RuntimeException {
    public HippyJsException(String message) {
        super(message);
    }
}
