package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import standin.Loopback;

/** The run command's steps of the world around a screen push: the TV calling the phone's media server, system broadcasts. */
public final class PushSteps {
    private PushSteps() {
    }

    static int run(Application app, List<String> args, int i) throws Exception {
        String step = args.get(i);
        if (step.equals("broadcast")) {
            app.sendBroadcast(new Intent(args.get(++i)));
            return i;
        }
        String method = args.get(++i);
        String url = args.get(++i);
        String body = i + 1 < args.size() && args.get(i + 1).startsWith("{") ? args.get(++i) : null;
        System.out.println("[http] " + http(method, url, body));
        return i;
    }

    /**
     * An HTTP request from another device, on its own thread, while the app's main looper goes on
     * (a web-API action may wait for it): "status body". Only to a loopback host: others are refused.
     */
    static String http(String method, String url, String body) throws Exception {
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                Loopback.check("http", new URL(url).getHost());
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(30000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                return "failed: " + e;
            }
        });
        while (!reply.isDone()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return reply.get();
    }

    /**
     * A ResultReceiver that went through a Parcel (the service's binder) reaches the one it was
     * made from, as on a phone: Robolectric's own shadow would call the copy's empty onReceiveResult.
     */
    @Implements(ResultReceiver.class)
    public static class ParcelledResultReceiver {
        @RealObject ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(ResultReceiverSend.class, real).send(resultCode, resultData);
        }
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverSend {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
