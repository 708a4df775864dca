// Stand-in for the Hippy SDK (not served by any registry): one request to the engine's HTTP adapter.
package com.tencent.mtt.hippy.adapter.http;

import java.util.Map;

public class HippyHttpRequest {
    private String url;

    public HippyHttpRequest(Map<String, Object> headers, Map<String, Object> requestParams, Map<String, Object> initParams) {
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
