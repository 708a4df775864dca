/*
 * Immutable value holding RTSP streaming settings: the app and stream names, port, a logging flag,
 * protocol and socket-type indices, a retry count, a socket timeout and an auto-mute flag. The
 * nested Companion's parse builds a new instance from a Bundle. It takes each key that is present
 * and falls back to the matching field of a current instance, so repeated parses layer updates
 * over an earlier result. equals, hashCode and toString cover all nine fields, so instances with
 * equal settings compare equal.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;

import app.media2.MirrorKt;

import com.pedro.rtsp.rtsp.Protocol;

import com.pedro.common.socket.base.SocketType;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RtspParams {
    public static final Companion Companion = new Companion(null);
    public final String app;
    public final String stream;
    public final int port;
    public final boolean log;
    /**
     * Stored as an index into Protocol.values(); parse clamps it to that range, but the
     * constructors store any value given.
     */
    public final int protocol;
    public final int retry;
    /**
     * Stored as an index into SocketType.values(), clamped only by parse.
     */
    public final int socketType;
    public final int socketTimeout;
    public final boolean autoMute;

    /**
     * Only app and stream are null-checked; the numeric fields are stored as given, so all range
     * clamping happens in parse, not here.
     */
    public RtspParams(String app, String stream, int port, boolean log, int protocol, int retry, int socketType, int socketTimeout, boolean autoMute) {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(stream, "stream");
        this.app = app;
        this.stream = stream;
        this.port = port;
        this.log = log;
        this.protocol = protocol;
        this.retry = retry;
        this.socketType = socketType;
        this.socketTimeout = socketTimeout;
        this.autoMute = autoMute;
    }

    public String getApp() { return app; }
    public boolean getAutoMute() { return autoMute; }
    public boolean isLog() { return log; }
    public int getPort() { return port; }
    public int getProtocol() { return protocol; }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RtspParams)) {
            return false;
        }
        RtspParams that = (RtspParams)other;
        if (!Intrinsics.areEqual(this.app, that.app)) {
            return false;
        } else if (!Intrinsics.areEqual(this.stream, that.stream)) {
            return false;
        } else if (this.port != that.port) {
            return false;
        } else if (this.log != that.log) {
            return false;
        } else if (this.protocol != that.protocol) {
            return false;
        } else if (this.retry != that.retry) {
            return false;
        } else if (this.socketType != that.socketType) {
            return false;
        } else if (this.socketTimeout != that.socketTimeout) {
            return false;
        } else if (this.autoMute != that.autoMute) {
            return false;
        }
        return true;
    }

    public int getRetry() { return retry; }
    public int getSocketTimeout() { return socketTimeout; }
    public int getSocketType() { return socketType; }

    @Override
    public int hashCode() {
        // Fields are folded in with factor 31 in the same order that equals compares them, so
        // equal instances get equal hashes; overflow simply wraps.
        int result = this.app.hashCode();
        result = result * 31 + this.stream.hashCode();
        result = result * 31 + this.port;
        result = result * 31 + Boolean.hashCode(this.log);
        result = result * 31 + this.protocol;
        result = result * 31 + this.retry;
        result = result * 31 + this.socketType;
        result = result * 31 + this.socketTimeout;
        result = result * 31 + Boolean.hashCode(this.autoMute);
        return result;
    }

    public String getStream() { return stream; }

    @Override
    public String toString() {
        return "RtspParams(app=" + this.app + ", stream=" + this.stream + ", port=" + this.port +
               ", log=" + this.log + ", protocol=" + this.protocol + ", retry=" + this.retry +
               ", socketType=" + this.socketType + ", socketTimeout=" + this.socketTimeout +
               ", autoMute=" + this.autoMute + ")";
    }

    // each set bit in mask replaces the matching argument with its default value
    public RtspParams(String app, String stream, int port, boolean log, int protocol, int retry, int socketType, int socketTimeout, boolean autoMute, int mask, DefaultConstructorMarker marker) {
        // Defaults by bit: 1 gives app "app", 2 stream "live", 4 port 8554, 8 log false, 16
        // protocol 1, 32 retry 10, 64 socketType 1, 128 timeout 10000 and 256 autoMute false. Mask
        // 511 sets all nine bits, so the instance is built purely from defaults and every passed
        // argument is ignored.
        this(
            (mask & 1) != 0 ? "app" : app,
            (mask & 2) != 0 ? "live" : stream,
            (mask & 4) != 0 ? 8554 : port,
            (mask & 8) != 0 ? false : log,
            (mask & 16) != 0 ? 1 : protocol,
            (mask & 32) != 0 ? 10 : retry,
            (mask & 64) != 0 ? 1 : socketType,
            (mask & 128) != 0 ? 10000 : socketTimeout,
            (mask & 256) != 0 ? false : autoMute
        );
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reads each setting from params, passing the matching field of current as the fallback,
         * and clamps values that must stay in range; current is left untouched and a new instance
         * is returned.
         */
        public final RtspParams parse(Bundle params, RtspParams current) {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(current, "current");
            String app = params.getString("app");
            // A blank string such as "  " counts as a missing key, so app falls back to current's
            // value instead of becoming blank.
            if (app != null && StringsKt.isBlank(app)) {
                app = null;
            }
            if (app == null) app = current.getApp();
            String stream = params.getString("stream");
            if (stream != null && StringsKt.isBlank(stream)) {
                stream = null;
            }
            if (stream == null) stream = current.getStream();
            int port = MirrorKt.getPositiveIntOrDefault(params, "port", current.getPort());
            boolean enableLog = MirrorKt.getBooleanOrDefault(params, "enableLog", current.isLog());
            // Clamped to the valid Protocol ordinals: e.g. -3 becomes 0, and a value past the last
            // ordinal becomes the last one, so the stored value is always a valid Protocol index.
            int protocol = RangesKt.coerceIn(
                MirrorKt.getIntOrDefault(params, "protocol", current.getProtocol()),
                0, Protocol.values().length - 1
            );
            // Negative retry counts become 0 (e.g. -5 gives 0); there is no upper bound.
            int retry = RangesKt.coerceAtLeast(
                MirrorKt.getIntOrDefault(params, "retry", current.getRetry()),
                0
            );
            // Clamped the same way against SocketType's ordinals, so the stored value is always a
            // valid SocketType index.
            int socketType = RangesKt.coerceIn(
                MirrorKt.getIntOrDefault(params, "socketType", current.getSocketType()),
                0, SocketType.values().length - 1
            );
            int socketTimeout = MirrorKt.getPositiveIntOrDefault(params, "socketTimeout", current.getSocketTimeout());
            boolean autoMute = MirrorKt.getBooleanOrDefault(params, "autoMute", current.getAutoMute());
            return new RtspParams(app, stream, port, enableLog, protocol, retry, socketType, socketTimeout, autoMute);
        }

        public Companion() {}
    }
}
