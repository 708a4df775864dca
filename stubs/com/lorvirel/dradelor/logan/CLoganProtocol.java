// Stand-in for the native Logan core (libextlogan, not here): writes each record as a plain line to a day file.
package com.lorvirel.dradelor.logan;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CLoganProtocol implements LoganProtocol {

    private String directory;
    private LogWriter writer;

    public static boolean isAvailable() {
        return true;
    }

    public static CLoganProtocol create() {
        return new CLoganProtocol();
    }

    /**
     * pathStr is the directory the day files go to; it is named by the day's start time in ms.
     */
    @Override
    public void init(String cachePath, String pathStr, int cacheSize, String proKey, String ivs) {
        directory = pathStr;
        new File(directory).mkdirs();
    }

    @Override
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public synchronized void writeRecord(int type, String data, long time, String threadName,
            long threadId, boolean isMainThread) {
        if (directory == null) return;
        File file = new File(directory, String.valueOf(LogDefaultHighPerformance.currentDayTime()));
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(time))
                + " " + type + " [" + threadName + ":" + threadId + (isMainThread ? ":main" : "") + "] " + data;
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line);
            w.write('\n');
            if (writer != null) writer.write("clogan_write", 0);
        } catch (IOException e) {
            if (writer != null) writer.write("clogan_write", -1);
        }
    }

    @Override
    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    @Override
    public void setDebug(boolean value) {
    }

    @Override
    public void flush() {
    }
}
