// Stand-in for the Hippy SDK (not served by any registry): the engine's HTTP client interface.
package com.tencent.mtt.hippy.adapter.http;

public interface HippyHttpAdapter {
    void sendRequest(HippyHttpRequest request, HttpTaskCallback callback);

    interface HttpTaskCallback {
        void onTaskSuccess(HippyHttpRequest request, HippyHttpResponse response);

        void onTaskFailed(HippyHttpRequest request, Throwable error);
    }
}
