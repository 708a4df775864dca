/*
 * Adapts the network library's Logger interface to L, dropping messages below a minimum Android
 * log level and prefixing the rest. Instances are built through LogPrinterBuilder.
 */
package app.net;

import android.util.Log;

import com.talterio.toolkit.utils.log.L;

import io.github.obdania.network.log.Logger;

public class LogPrinter implements Logger {
    public final String prefix;
    public final int level;

    public LogPrinter(LogPrinterBuilder builder) {
        this.level = LogPrinterBuilder.getLevel(builder);
        this.prefix = LogPrinterBuilder.getPrefix(builder);
    }

    public static LogPrinterBuilder builder() {
        return new LogPrinterBuilder();
    }

    @Override
    public void d(String tag, Object msg) {
        if (!isDebug()) return;
        // Output looks like "tag [api] message" with the prefix from the builder.
        L.logD(tag + " " + this.prefix + msg);
    }

    @Override
    public void i(String tag, Object msg) {
        if (!isLoggable(Log.INFO)) return;
        L.logI(tag + " " + this.prefix + msg);
    }

    @Override
    public void w(String tag, Object msg) {
        if (!isLoggable(Log.WARN)) return;
        L.logW(tag + " " + this.prefix + msg);
    }

    @Override
    public void e(String tag, Object msg) {
        if (!isLoggable(Log.ERROR)) return;
        L.logE(tag + " " + this.prefix + msg);
    }

    @Override
    public boolean isDebug() {
        return isLoggable(Log.DEBUG);
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    public final boolean isLoggable(int level) {
        // Android levels rise from VERBOSE to ERROR, so a level of WARN passes WARN and ERROR
        // only.
        return this.level <= level;
    }

    public static final class LogPrinterBuilder {
        /**
         * With no setLevel call only errors are logged.
         */
        public int level = Log.ERROR;
        public String prefix = "";

        public LogPrinterBuilder setLevel(int level) {
            // Values outside VERBOSE..ERROR, such as ASSERT, are ignored and the previous level is
            // kept.
            if (level < Log.VERBOSE || level > Log.ERROR) return this;
            this.level = level;
            return this;
        }

        public LogPrinterBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public LogPrinter build() {
            return new LogPrinter(this);
        }

        /**
         * Read by the LogPrinter constructor to copy the builder's settings.
         */
        public static int getLevel(LogPrinterBuilder builder) {
            return builder.level;
        }

        public static String getPrefix(LogPrinterBuilder builder) {
            return builder.prefix;
        }
    }
}
