// Stand-in for libjalrilin_ffi.so, the native signalling handshake behind NativeBridge: a
// Robolectric shadow (registered in src/test/resources/robolectric.properties). localHandshake
// sends {"type":"hello","role":"mobile","peerId":...} through the SignalIo and waits up to 10 s for
// the peer's {"type":"hello","role":"tv",...}, which it returns as text ("" when none came).
package com.jalrilin.sdk;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {
    @Implementation
    protected String localHandshake(SignalIo signalIo, String peerId, boolean keepConnected, String signalUrl) {
        try {
            if (!signalIo.isOpen()) {
                signalIo.onNativeEvent("HANDSHAKE_FAILED");
                return "";
            }
            JSONObject hello = new JSONObject().put("type", "hello").put("role", "mobile").put("peerId", peerId)
                    .put("keepConnected", keepConnected);
            signalIo.sendBinary(hello.toString().getBytes(StandardCharsets.UTF_8));
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline && signalIo.isOpen()) {
                byte[] frame = signalIo.pollBinary();
                if (frame == null) {
                    Thread.sleep(50);
                    continue;
                }
                String text = new String(frame, StandardCharsets.UTF_8);
                JSONObject message = new JSONObject(text);
                if ("hello".equals(message.optString("type")) && "tv".equals(message.optString("role"))) {
                    signalIo.onNativeEvent("HANDSHAKE_OK");
                    return text;
                }
                signalIo.onNativeDiagnostic("debug", "ignored before handshake: " + message.optString("type"));
            }
            signalIo.onNativeDiagnostic("warn", "no peer answered on " + signalUrl);
        } catch (Exception e) {
            signalIo.onNativeDiagnostic("error", String.valueOf(e));
        }
        signalIo.onNativeEvent("HANDSHAKE_FAILED");
        return "";
    }
}
