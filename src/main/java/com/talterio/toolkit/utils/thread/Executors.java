/*
 * Supplies one shared thread pool for the whole process, created the first time ExecutorsHolder is
 * loaded and named "mini", whose threads are spawned on demand and named after the pool with a
 * running number.
 */
package com.talterio.toolkit.utils.thread;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Executors {
    /**
     * The holder class is only initialised on first access, so the JVM creates the pool lazily and
     * exactly once.
     */
    public static ThreadPoolExecutor get() {
        return ExecutorsHolder.getExecutor();
    }

    // 单例持有线程池
    public static final class ExecutorsHolder {
        public static final ThreadPoolExecutor executor = new SdkExecutor("mini");

        public static ThreadPoolExecutor getExecutor() {
            return executor;
        }
    }

    public static void destroy() {
    }

    public static final class SdkExecutor extends ThreadPoolExecutor implements AutoCloseable {
        public SdkExecutor(String poolName) {
            // Core size 0 with a SynchronousQueue: each task goes straight to an idle thread or to
            // a newly created one, and idle threads end after 5 seconds.
            super(0, Integer.MAX_VALUE,
                  5L, TimeUnit.SECONDS,
                  new SynchronousQueue<>(),
                  new ThreadFactory() {
                      // Shared by all threads of this pool, so names run "mini # 1", "mini # 2"
                      // and so on.
                      public final AtomicInteger threadNumber = new AtomicInteger(1);

                      @Override
                      public Thread newThread(Runnable r) {
                          String threadName = String.format("%s # %d",
                                  poolName,
                                  threadNumber.getAndIncrement());
                          return new Thread(r, threadName);
                      }
                  });
        }

        @Override
        public void close() {
            // Stops new submissions but lets running tasks finish; it does not wait for them.
            shutdown();
        }
    }


}
