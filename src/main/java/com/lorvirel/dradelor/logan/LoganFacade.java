/*
 * Static entry point for logging. init builds a LoganEngine from a config; calling it again
 * replaces the engine. sendLog and flush need that engine and throw RuntimeException before init.
 * write forwards to an optional LogWriter and drops the message when none is set.
 */
package com.lorvirel.dradelor.logan;

public abstract class LoganFacade {
    public static LogWriter writer;
    public static LoganEngine engine;
    public static boolean debug;

    public static void init(LoganConfig config) {
        engine = LoganEngine.create(config);
    }

    public static void write(String log, int code) {
        if (writer != null) {
            writer.write(log, code);
        }
    }

    public static void setDebug(boolean debug) {
        LoganFacade.debug = debug;
    }

    public static void setWriter(LogWriter writer) {
        LoganFacade.writer = writer;
    }

    public static void sendLog(String log, int date) {
        if (engine == null) {
            throw new RuntimeException("Please initialize Logan first");
        }
        engine.sendLog(log, date);
    }

    public static void flush() {
        if (engine == null) {
            throw new RuntimeException("Please initialize Logan first");
        }
        engine.flush();
    }

}
