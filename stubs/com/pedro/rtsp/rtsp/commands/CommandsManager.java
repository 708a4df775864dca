// Stand-in for RootEncoder (com.pedro, not served by any registry): the RTSP session's target and
// the stream's codec parameter sets, which the SDP carries (Base64, as in sprop-parameter-sets).
package com.pedro.rtsp.rtsp.commands;

import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * Unlike RootEncoder's CommandsManager, which also writes the RTSP requests (ANNOUNCE, SETUP,
 * RECORD, TEARDOWN), this one only stores values, and RtspClient builds the requests.
 */
public class CommandsManager {
    private String host;
    private int port;
    private String path;
    private volatile String sps;
    private volatile String pps;
    private volatile String vps;
    private int sampleRate;
    private boolean isStereo;

    public void setUrl(String host, int port, String path) {
        this.host = host;
        this.port = port;
        this.path = path;
    }

    public void setVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        this.sps = base64(sps);
        this.pps = base64(pps);
        this.vps = base64(vps);
    }

    public void setAudioInfo(int sampleRate, boolean isStereo) {
        this.sampleRate = sampleRate;
        this.isStereo = isStereo;
    }

    public String getUrl() { return host == null ? null : "rtsp://" + host + ":" + port + path; }

    public String getSps() { return sps; }

    public String getPps() { return pps; }

    public String getVps() { return vps; }

    public int getSampleRate() { return sampleRate; }

    public boolean isStereo() { return isStereo; }

    public void clear() {
        sps = null;
        pps = null;
        vps = null;
        sampleRate = 0;
    }

    private static String base64(ByteBuffer buffer) {
        if (buffer == null) return null;
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
