/*
 * Every static method has an empty body, so these start, failure, success and chaining
 * notifications return without calling the listener.
 */
package dradelor.sdk.huan.log;

public abstract class LoadSoNotifier {
    public static void notifyLoadSoStarted(HLog.LoadSoListener listener) {}

    public static void notifyLoadSoFailed(HLog.LoadSoListener listener, int errorCode, String errorMsg) {}

    public static void notifyLoadSoSucceeded(HLog.LoadSoListener listener) {}

    public static void chainLoadSo(HLog.LoadSoListener listener, String soName, String remoteSoName,
            HLog.LoadSoListener next) {}
}
