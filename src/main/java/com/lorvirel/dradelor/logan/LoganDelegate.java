/*
 * Forwards LoganProtocol calls to an implementation from CLoganProtocol when one is available, and
 * does nothing otherwise. The writer must be set before init, because init passes it to the
 * backend only once. After a successful init, later init calls are ignored.
 */
package com.lorvirel.dradelor.logan;

public class LoganDelegate implements LoganProtocol {

    public LoganProtocol delegate;
    public static LoganDelegate instance;
    public boolean initialized;
    public LogWriter writer;

    public static LoganDelegate getInstance() {
        if (instance == null) {
            synchronized (LoganDelegate.class) {
                instance = new LoganDelegate();
            }
        }
        return instance;
    }


    @Override
    public void init(String cachePath, String pathStr, int cacheSize, String proKey, String ivs) {
        // Only a successful init sets the flag, so init can be tried again after CLoganProtocol
        // was unavailable.
        if (initialized) {
            return;
        }
        if (CLoganProtocol.isAvailable()) {
            delegate = CLoganProtocol.create();
            delegate.setWriter(writer);
            delegate.init(cachePath, pathStr, cacheSize, proKey, ivs);
            initialized = true;
            return;
        }
        // With no backend, every forwarding method below skips its call.
        delegate = null;
    }

    @Override
    public void writeRecord(int type, String data, long time, String threadName, long threadId, boolean isMainThread) {
        if (delegate != null) {
            delegate.writeRecord(type, data, time, threadName, threadId, isMainThread);
        }
    }

    @Override
    public void setWriter(LogWriter writer) {
        // Only stored here; a writer set after init does not reach an existing backend.
        this.writer = writer;
    }

    @Override
    public void setDebug(boolean value) {
        if (delegate != null) {
            delegate.setDebug(value);
        }
    }

    @Override
    public void flush() {
        if (delegate != null) {
            delegate.flush();
        }
    }

    @Override
    public void setDirectory(String directory) {
        if (delegate != null) {
            delegate.setDirectory(directory);
        }
    }
}
