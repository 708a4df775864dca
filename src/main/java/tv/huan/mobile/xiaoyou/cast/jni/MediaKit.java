/*
 * Declares the Java entry points of the zlmediakit_jni native library, which the static
 * initializer loads the first time the class is used. It also declares the callback interfaces
 * that are handed to native code through the three setters.
 */
package tv.huan.mobile.xiaoyou.cast.jni;

import org.json.JSONException;

public class MediaKit {
    static {
        // Load the zlmediakit_jni library
        System.loadLibrary("zlmediakit_jni");
    }

    public static native void setMediaSourceListener(MediaSourceListener listener);
    public static native void setLogListener(LogListener listener);
    public static native void setWebApiInterceptor(WebApiInterceptor interceptor);
    public static native boolean startApp(String path);
    public static native boolean isMediaSourceRegistered(String schema, String vhost, String app, String stream);
    public static native void onWebApiInterceptResponse(String requestId, String response);

    /**
     * Has no methods, so an implementation has nothing to override.
     */
    public interface LogListener {}

    public interface MediaSourceListener {
        void onMediaChanged(boolean isRegister, String mediaId);
    }

    public interface WebApiInterceptor {
        void onWebApiInterceptRequest(String requestId, String path, String requestJson) throws JSONException;
    }
}
