/*
 * Outcome callbacks for a task; the executor invokes them on the main thread.
 */
package install;

public interface TaskListener {
    void onSuccess();

    void onError(InstallException e);
}
