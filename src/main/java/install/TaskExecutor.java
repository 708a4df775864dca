/*
 * Single-consumer work loop. Tasks are offered to a bounded queue of ten, reordered by priority
 * before each take, and run one at a time on the thread that calls run; results are posted to the
 * listener on the main thread. An InstallException passes through with its own code, other
 * exceptions become 105 or 120, and an interrupt ends the loop after reporting 113.
 */
package install;

import android.os.Handler;
import android.os.Looper;

import com.talterio.toolkit.utils.log.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskExecutor implements Runnable {
    public final BlockingQueue<Task> queue;
    public final Handler mainHandler;
    public final int workerCount;

    public TaskExecutor() {
        workerCount = 1;
        queue = new LinkedBlockingQueue<>(10);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void enqueue(Task task) {
        // When the queue is full the task is dropped, and its listener, if there is one, is told
        // with code 50.
        if (queue.offer(task) || task.getListener() == null) return;
        task.getListener().onError(new InstallException(50, "任务添加失败"));
    }

    public final void notifySuccess(Task task) {
        mainHandler.post(() -> {
            if (task != null && task.getListener() != null) {
                task.getListener().onSuccess();
            }
        });
    }

    public final void handleException(Task task, Exception e) {
        // String.valueOf turns a null message into "null", so this check never throws. A message
        // such as "write failed: ENOSPC" maps to 105.
        if (String.valueOf(e.getMessage()).contains("ENOSPC")) {
            notifyError(task, new InstallException(105, "存储空间不足"));
        } else {
            notifyError(task, new InstallException(120, e.getMessage()));
        }
    }

    public final void handleInterrupted(Task task, InterruptedException e) {
        notifyError(task, new InstallException(113, "安装线程中断"));
    }

    public final void notifyError(Task task, InstallException error) {
        // A task without a listener fails silently.
        if (task == null || task.getListener() == null) return;
        mainHandler.post(() -> task.getListener().onError(error));
    }

    public final void sortQueue() {
        if (queue.size() > 1) {
            ArrayList<Task> list = new ArrayList<Task>();
            queue.drainTo(list);
            Collections.sort(list, new Comparator<Task>() {
                @Override
                public int compare(Task o1, Task o2) {
                    // Priorities run in descending order: tasks with priorities 1 and 5 come out
                    // as 5, then 1.
                    return o2.getPriority() - o1.getPriority();
                }
            });
            Iterator<Task> it = list.iterator();
            while (it.hasNext()) {
                queue.offer(it.next());
            }
        }
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Task task = null;
            try {
                if (queue.isEmpty()) {
                    // An empty queue is rechecked every 100 ms rather than waiting inside poll.
                    Thread.sleep(100);
                    continue;
                }
                sortQueue();
                task = queue.poll(1, TimeUnit.MINUTES);

                if (task != null) {
                    L.logD("execute >> " + task.getClass().getSimpleName());
                    task.execute();
                    notifySuccess(task);
                    continue;
                }
            } catch (InstallException installException) {
                notifyError(task, installException);
                continue;
            } catch (InterruptedException e) {
                handleInterrupted(task, e);
                // Restoring the flag makes the while condition false, and control falls through to
                // the break below.
                Thread.currentThread().interrupt();  // 重置中断标志
            } catch (Exception e) {
                handleException(task, e);
                continue;
            }
            // 等待超时未取到任务或线程被中断时退出
            break;
        }
    }
}
