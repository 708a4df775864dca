/*
 * Pairs a log action with an optional flush policy and decides whether that action needs a flush.
 */
package com.lorvirel.dradelor.logan;

/**
 * 日志动作及其 flush 判断。
 */
public class LogStrategy {
    public enum Action {
        WRITE,
        SEND,
        FLUSH
    }


    public Action action;
    public FlushPolicy policy;


    /**
     * A WRITE flushes only when a policy exists and asks for it; FLUSH always flushes; SEND never
     * does.
     */
    public boolean needsFlush() {
        if (action == Action.WRITE && policy != null && policy.shouldFlush()) {
            return true;
        }
        return action == Action.FLUSH;
    }



}
