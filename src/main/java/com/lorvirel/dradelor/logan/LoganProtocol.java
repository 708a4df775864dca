/*
 * Contract for the logging backends: initialize with cache path, log path, cache size, key and IV
 * strings, then write records, flush, and change the directory, writer or debug mode.
 * LoganDelegate forwards each method to such an implementation.
 */
package com.lorvirel.dradelor.logan;

public interface LoganProtocol {
    void init(String cachePath, String pathStr, int cacheSize, String proKey, String ivs);

    void setDirectory(String directory);

    void writeRecord(int type, String data, long time, String threadName, long threadId, boolean isMainThread);

    void setWriter(LogWriter writer);

    void setDebug(boolean value);

    void flush();
}
