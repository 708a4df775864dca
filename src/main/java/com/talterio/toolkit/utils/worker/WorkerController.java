/*
 * Runs Worker tasks on a thread pool so that at most one task per id executes at a time while
 * different ids run in parallel. submit appends a task to its id's FIFO queue, and runNextQueued
 * starts it only when the id's running flag is clear; when the task ends, onWorkerFinished clears
 * the flag and starts the id's next queued task. A failed task with retries left goes into
 * retryQueue, where a daemon checker thread picks it up once its interval has passed and resubmits
 * it. The checker exits when everything is idle and is started again by the next submit or retry.
 * The flag map and queue map are read and changed together under lock.
 */
package com.talterio.toolkit.utils.worker;

import android.annotation.SuppressLint;

import com.talterio.toolkit.utils.log.L;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class WorkerController {
    // 任务队列，id唯一
    public final ConcurrentHashMap<String, LinkedBlockingQueue<Worker>> taskQueues = new ConcurrentHashMap<>();
    // 重试队列（延时任务）
    public final DelayQueue<RetryWrapper> retryQueue = new DelayQueue<>();
    // 运行标识
    public final ConcurrentHashMap<String, Boolean> runningFlags = new ConcurrentHashMap<>();

    /**
     * Guards the check of a running flag, the poll of the id's queue and the setting of the flag,
     * so two callers cannot both start a task for the same id.
     */
    public final Object lock = new Object();
    // 确保线程安全
    public volatile boolean running = true;

    public final ExecutorService executor;
    // 确保重试检查线程在同一时间只有一个在执行
    public Thread workerThread;

    public WorkerController() {
        // With 8 cores this gives 8 core threads. Because the work queue is unbounded, extra tasks
        // wait in it once all core threads are busy, so the pool runs at most corePoolSize
        // threads.
        int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
        this.executor = new ThreadPoolExecutor(
            corePoolSize,
            corePoolSize * 2,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            Executors.defaultThreadFactory()
        );
    }

    public final void logDebug(String message) {
        L.logD("WorkerController " + message);
    }

    public final void logError(String message, Throwable e) {
        L.logE("WorkerController " + message, e);
    }

    public final void logWarning(String message) {
        // Goes through the error channel with no throwable attached.
        logError(message, null);
    }


    /**
     * Runs on the pool instead of the caller, so the finishing worker's thread does not block on
     * lock or on the pause below.
     */
    public final void onWorkerFinished(String id, boolean success) {
        // 提交到线程池执行
        executor.submit(() -> {
            // The flag is cleared and the next task started within one hold of lock. A concurrent
            // submit for the same id therefore either waits or finds the flag already set again.
            synchronized (lock) {
                // 标记任务完成
                runningFlags.put(id, false);
                // The 100 ms pause happens while lock is held, so every other caller that needs
                // lock, including submits for other ids and isIdle, waits for it.
                try {
                    // 给线程一点时间
                    Thread.sleep(100);
                    // 启动队列中的下一个任务
                    runNextQueued(id);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Starts at most one task for the id and does nothing if the id is running or its queue is
     * missing or empty. It is reentrant when called from onWorkerFinished, which already holds
     * lock.
     */
    public final void runNextQueued(String id) {
        synchronized (lock) {
            Boolean flag = runningFlags.get(id);
            if (flag != null && flag) {
                // 还在运行，不启动新的
                return;
            }

            LinkedBlockingQueue<Worker> queue = taskQueues.get(id);
            if (queue == null || queue.isEmpty()) {
                return;
            }

            // The flag stays true from here until onWorkerFinished clears it after the worker has
            // run.
            runningFlags.put(id, true);
            Worker nextTask = queue.poll();
            // 有可能刚判断不为空，这时删除了
            if (nextTask == null) {
                runningFlags.put(id, false);
                return;
            }

            // runWorker only hands the task to the pool, so lock is released without waiting for
            // the task to execute.
            runWorker(nextTask);
        }
    }

    /**
     * Both the success path and the failure path end in onWorkerFinished, so the id's flag is
     * cleared and its queue keeps moving either way.
     */
    public final void runWorker(Worker task) {
        executor.submit(() -> {
            String id = task.getId();
            try {
                logDebug("worker start: " + id);
                task.execute();
                logDebug("worker end: " + id);

                onWorkerFinished(id, true);
            } catch (Throwable e) {
                // Catching Throwable means Errors thrown by execute are also treated as a failed
                // attempt.
                logError("worker error: " + id, e);
                // 处理失败重试：判断是否还有重试次数
                if (task.getCurrentRetryCount() < task.getMaxRetryCount()) {
                    // With a max of 3 and a counter that starts at 0 and rises by one each time,
                    // failures at counts 0, 1 and 2 are retried and logged as 1/3, 2/3 and 3/3. A
                    // failure at count 3 gives up, so the task runs at most four times.
                    logDebug(String.format("worker:%s add to retry list，current retry count: %d/%d",
                            id,
                            task.getCurrentRetryCount() + 1,
                            task.getMaxRetryCount()));
                    task.incrementRetryCount();
                    // The retry waits in retryQueue rather than the id's queue, so
                    // onWorkerFinished below may start the id's next queued task first.
                    scheduleRetry(task);
                } else {
                    logWarning(String.format("worker:%s already try max count %d，break",
                            id,
                            task.getMaxRetryCount()));
                }
                onWorkerFinished(id, false);
            }
        });
    }

    // 提交任务（线程安全）
    public void submit(Worker task) {
        // Rejected before getId is called on it.
        if (task == null) {
            throw new IllegalArgumentException("Worker cannot be null");
        }

        String id = task.getId();
        // If two threads race to create the queue, putIfAbsent lets only one map entry win, and
        // the loser adopts the winning queue so its task is not lost.
        LinkedBlockingQueue<Worker> queue = taskQueues.get(id);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            LinkedBlockingQueue<Worker> old = taskQueues.putIfAbsent(id, queue);
            if (old != null) {
                queue = old;
            }
        }

        queue.offer(task);
        // 确保重试检查线程在运行，会有可能重开
        startRetryThreadIfNeeded();
        // 尝试启动这个id的下一个任务
        runNextQueued(id);
    }

    public final void scheduleRetry(Worker task) {
        // The due time is fixed now, as the current time plus task.getRetryInterval().
        RetryWrapper wrapper = new RetryWrapper(task);
        retryQueue.offer(wrapper);
        // Needed because the checker may have exited while everything was idle.
        startRetryThreadIfNeeded();
    }

    /**
     * Synchronizes on this rather than lock, so starting the checker does not contend with queue
     * work. The second check inside stops two callers from each starting a checker.
     */
    public final void startRetryThreadIfNeeded() {
        // 先无锁检查，减少锁竞争
        if (workerThread != null && workerThread.isAlive()) {
            return;
        }
        // 有锁检查，确保线程安全
        synchronized (this) {
            if (workerThread == null || !workerThread.isAlive()) {
                // Reset to true, so a checker started after shutdown cleared the flag will run
                // again.
                running = true;
                startRetryThread();
            }
        }
    }

    public final void startRetryThread() {
        workerThread = new Thread(() -> {
            // The thread lives while any retry is pending, any flag is set or any queue holds a
            // task.
            while (running && !isIdle()) {
                try {
                    // 阻塞等待
                    RetryWrapper wrapper = retryQueue.poll(1, TimeUnit.SECONDS);
                    // Null when nothing is due within one second, so the loop re-checks running
                    // and isIdle at least that often.
                    if (wrapper != null) {
                        Worker task = wrapper.getTask();
                        logDebug(String.format("retry %s，count: %d/%d",
                                task.getId(),
                                task.getCurrentRetryCount(),
                                task.getMaxRetryCount()));
                        // Goes through submit, so the retried task joins the tail of its id's
                        // queue, behind tasks submitted meanwhile.
                        resubmit(task);
                    }
                } catch (InterruptedException e) {
                    // Interrupted by shutdown or shutdownNow, which clear running first. When not
                    // idle, restoring the interrupt lets the while condition see running is false
                    // and end the loop.
                    if (isIdle()) {
                        break;
                    }
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logError("retry thread error", e);
                }
            }
            logDebug("retry thread exit");
        }, "Retry-Checker-Thread");

        // A daemon thread, so the checker does not keep the JVM alive.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    public final void resubmit(Worker task) {
        submit(task);
    }

    // 检查所有任务是否空闲
    public final boolean isIdle() {
        // Checked first and without lock; the flags and queues are then scanned under lock so they
        // are read as one consistent view.
        if (!retryQueue.isEmpty()) {
            return false;
        }

        // 检查所有队列和运行标志
        synchronized (lock) {
            for (Boolean runningFlag : runningFlags.values()) {
                if (runningFlag != null && runningFlag) {
                    return false;
                }
            }

            // 检查是否有待执行的任务
            for (LinkedBlockingQueue<Worker> queue : taskQueues.values()) {
                if (queue != null && !queue.isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    //======================================================================
    // 统计和监控信息
    //======================================================================
    /**
     * 获取队列数量
     */
    public int getQueueCount() {
        // Counts ids that have had a queue, not tasks; queues stay in the map after they empty.
        return taskQueues.size();
    }

    /**
     * 获取重试队列中的任务数量
     */
    public int getRetryTaskCount() {
        return retryQueue.size();
    }

    /**
     * 获取总任务数（队列中的任务数 + 重试任务数 + 正在执行的任务数）
     */
    public int getTotalTaskCount() {
        // Example: two ids, one running with 3 queued tasks behind it, plus 1 pending retry, gives
        // 3 + 1 + 1 = 5.
        synchronized (lock) {
            int total = 0;
            for (LinkedBlockingQueue<Worker> queue : taskQueues.values()) {
                if (queue != null) {
                    total += queue.size();
                }
            }
            for (Boolean running : runningFlags.values()) {
                if (running != null && running) {
                    total++;
                }
            }
            return total + retryQueue.size();
        }
    }

    /**
     * 检查是否有正在执行的任务
     */
    public boolean hasActiveTasks() {
        synchronized (lock) {
            for (Boolean running : runningFlags.values()) {
                if (running != null && running) {
                    return true;
                }
            }
            // 检查队列中是否有任务
            for (LinkedBlockingQueue<Worker> queue : taskQueues.values()) {
                if (queue != null && !queue.isEmpty()) {
                    return true;
                }
            }
        }
        // Reached only when no flag is set and every queue is empty; the retry queue is read after
        // lock is released.
        return !retryQueue.isEmpty();
    }

    /**
     * 获取控制器状态信息
     */
    public ControllerStatus getStatus() {
        synchronized (lock) {
            int activeTasks = 0;
            int queuedTasks = 0;

            for (Boolean running : runningFlags.values()) {
                if (running != null && running) {
                    activeTasks++;
                }
            }

            for (LinkedBlockingQueue<Worker> queue : taskQueues.values()) {
                if (queue != null) {
                    queuedTasks += queue.size();
                }
            }

            // running is the checker's loop flag: shutdown clears it, and it is set again whenever
            // the checker restarts.
            return new ControllerStatus(
                running,
                activeTasks,
                queuedTasks,
                retryQueue.size()
            );
        }
    }

    /**
     * 等待所有任务完成
     *
     * @param timeout  超时时间
     * @param timeUnit 时间单位
     * @throws InterruptedException 如果等待超时或线程被中断
     */
    public void awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // For example, 2 SECONDS gives a deadline 2000 ms from now, polled every 100 ms through
        // hasActiveTasks.
        long deadline = System.currentTimeMillis() + timeUnit.toMillis(timeout);

        while (System.currentTimeMillis() < deadline) {
            if (!hasActiveTasks()) {
                return;
            }
            Thread.sleep(100);
        }

        // A timeout is reported as an InterruptedException whose message holds the timeout in
        // milliseconds.
        throw new InterruptedException("timeout after " + timeUnit.toMillis(timeout));
    }

    /**
     * 关闭任务控制器
     */
    public void shutdown() {
        logDebug("TaskController shutdown...");
        // Cleared before the interrupt so the checker's loop condition ends it.
        running = false;

        if (workerThread != null) {
            workerThread.interrupt();
            try {
                // Waits at most 5 seconds for the checker to exit.
                workerThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        executor.shutdown();
        try {
            // Running tasks get up to 10 seconds to finish before the pool is interrupted with
            // shutdownNow.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                logWarning("task threadpool exit");
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // 清理资源
        retryQueue.clear();
        // Runs after the pool has stopped, so pending retries and queued tasks are discarded
        // without running.
        taskQueues.clear();
        runningFlags.clear();
        logDebug("TaskController shutdown");
    }

    /**
     * 立即关闭（不等待任务完成）
     */
    public void shutdownNow() {
        logDebug("TaskController shutdownNow...");
        running = false;

        if (workerThread != null) {
            workerThread.interrupt();
        }

        // Interrupts running workers and drops any tasks still waiting in the pool's own queue.
        executor.shutdownNow();

        // 清理资源
        retryQueue.clear();
        taskQueues.clear();
        runningFlags.clear();
        logDebug("TaskController shutdownNow");
    }

    /**
     * 控制器状态信息
     */
    public static class ControllerStatus {
        /**
         * Filled in by getStatus from a single hold of lock, so the counts form one snapshot.
         */
        public final boolean isRunning;
        public final int executingTaskCount;
        public final int queuedTaskCount;
        public final int retryTaskCount;

        public ControllerStatus(boolean isRunning, int executingTaskCount,
                                int queuedTaskCount, int retryTaskCount) {
            this.isRunning = isRunning;
            this.executingTaskCount = executingTaskCount;
            this.queuedTaskCount = queuedTaskCount;
            this.retryTaskCount = retryTaskCount;
        }

        @Override
        public String toString() {
            return String.format("ControllerStatus{运行中=%s, 执行中任务=%d, 排队任务=%d, 重试任务=%d}",
                    isRunning, executingTaskCount, queuedTaskCount, retryTaskCount);
        }
    }
}
