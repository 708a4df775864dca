package dradelor.sdk.huan.log.base;

/**
 * A log writer that keeps files: logDir is set by init, and a day's file is found by date.
 */
public abstract class ILog implements ILogBase {
    protected int level;
    protected String logDir;

    public String getLogDir() {
        return logDir;
    }

    /**
     * The file holding the logs of a "yyyy-MM-dd" date, or null when there is none.
     */
    public abstract String getLogFilePath(String date);

    public abstract void flush();

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }
}
