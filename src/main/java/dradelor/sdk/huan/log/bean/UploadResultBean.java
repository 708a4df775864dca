package dradelor.sdk.huan.log.bean;

/**
 * Outcome of uploading one day's log file.
 */
public class UploadResultBean {
    public boolean isSuccess;
    public String date;
    public int errCode;
    public String errMsg;
}
