/*
 * Task contract for the controller: execute must throw on failure, and each implementation keeps
 * its own retry count.
 */
package com.talterio.toolkit.utils.worker;

public interface Worker {

    /**
     * 任务执行
     * 执行失败要抛异常
     */
    void execute();

    // 重试逻辑暴露出去，任务类自行处理
    int getCurrentRetryCount();

    int getMaxRetryCount();

    long getRetryInterval();

    void incrementRetryCount();

    String getId();
}
