package dradelor.sdk.huan.log.bean;

/**
 * Outcome of one request to the log server.
 */
public class NetResultBean {
    public boolean success;
    public int resCode;
    public String resJson;
    public String errorMsg;
}
