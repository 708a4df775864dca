/*
 * Routes the rtsp library's Logger calls into the app's L logger, prefixing each line with
 * "rtsp_lib" and the tag; verbose messages are written at debug level.
 */
package app.media2;

import com.talterio.toolkit.utils.log.L;

import rtsp.Logger;

public final class RtspLogAdapter implements Logger {

    @Override
    public void w(String tag, String msg) {
        L.logW("rtsp_lib " + tag + " " + msg);
    }

    @Override
    public void i(String tag, String msg) {
        L.logI("rtsp_lib " + tag + " " + msg);
    }

    @Override
    public void v(String tag, String msg) {
        L.logD("rtsp_lib " + tag + " " + msg);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        L.logE("rtsp_lib " + tag + " " + msg, throwable);
    }

    @Override
    public void e(String tag, String msg) {
        L.logE("rtsp_lib " + tag + " " + msg);
    }
}
