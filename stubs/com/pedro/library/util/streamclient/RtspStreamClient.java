// Stand-in for RootEncoder (com.pedro, not served by any registry): a stream's settings and
// counters of its RTSP client.
package com.pedro.library.util.streamclient;

import com.pedro.common.socket.base.SocketType;
import com.pedro.rtsp.rtsp.Protocol;
import com.pedro.rtsp.rtsp.RtspClient;

public class RtspStreamClient {
    private final RtspClient client;

    /**
     * The listener is dropped in this stub; the library's client calls it to request keyframes.
     */
    public RtspStreamClient(RtspClient client, StreamClientListener listener) {
        this.client = client;
    }

    public void setLogs(boolean enabled) { client.logs = enabled; }

    public void setProtocol(Protocol protocol) { client.protocol = protocol; }

    public void setReTries(int reTries) { client.reTries = reTries; }

    public void setSocketTimeout(int timeoutMs) { client.socketTimeoutMs = timeoutMs; }

    public void setSocketType(SocketType type) { client.socketType = type; }

    public long getSentVideoFrames() { return client.sentVideoFrames.get(); }

    public long getSentAudioFrames() { return client.sentAudioFrames.get(); }

    public long getDroppedVideoFrames() { return client.droppedVideoFrames.get(); }

    public long getDroppedAudioFrames() { return client.droppedAudioFrames.get(); }
}
