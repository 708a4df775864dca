// Stand-in for the Hippy SDK (not served by any registry): the answer the engine's HTTP adapter hands back.
package com.tencent.mtt.hippy.adapter.http;

import java.io.IOException;
import java.io.InputStream;

public class HippyHttpResponse {
    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void close() {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
