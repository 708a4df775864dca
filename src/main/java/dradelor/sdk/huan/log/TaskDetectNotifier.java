/*
 * Both static methods have empty bodies, so notifying a task-detect listener here does nothing and
 * returns.
 */
package dradelor.sdk.huan.log;

public abstract class TaskDetectNotifier {
    public static void notifyTaskDetectFailed(HLog.TaskDetectListener listener, int errorCode, String errorMsg) {}

    public static void notifyTaskDetectResult(HLog.TaskDetectListener listener, boolean isEnable, String[] categories) {}
}
