/*
 * Thread named "PMS" that runs the executor loop; submitted tasks run only after start.
 */
package install;

public class TaskThread extends Thread {
    public final TaskExecutor executor;

    public TaskThread(TaskExecutor executor) {
        super(executor, "PMS");
        this.executor = executor;
    }

    public void submit(Task task) {
        executor.enqueue(task);
    }
}
