package com.lorvirel.dradelor.logan;

import android.os.Looper;

/**
 * Logan control centre: opens the writer with a config and hands it each record.
 */
public final class LoganEngine {

    private final LoganProtocol protocol;

    private LoganEngine(LoganProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Opens the writer on config.directory (cache) and config.userId (log directory).
     */
    public static LoganEngine create(LoganConfig config) {
        LoganDelegate delegate = LoganDelegate.getInstance();
        delegate.setWriter(LoganFacade.writer);
        delegate.init(config.directory, config.userId, (int) config.maxFileSize,
                config.encryptKey == null ? "" : new String(config.encryptKey),
                config.encryptIv == null ? "" : new String(config.encryptIv));
        delegate.setDebug(LoganFacade.debug);
        return new LoganEngine(delegate);
    }

    /**
     * type is the record's level, written with the current time and thread.
     */
    public void sendLog(String log, int type) {
        Thread t = Thread.currentThread();
        protocol.writeRecord(type, log, System.currentTimeMillis(), t.getName(), t.getId(),
                Looper.myLooper() == Looper.getMainLooper());
    }

    public void flush() {
        protocol.flush();
    }
}
