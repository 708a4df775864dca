/*
 * Task that, when run, completes itself with a value built from its stored time in milliseconds,
 * the context's task context, the task itself, and the task id of the context's ContextKey
 * element, or null if that element is absent.
 */
package continuation;

import kotlin.coroutines.Continuation;

import task.AbstractTask;

public final class TimedResumeTask extends AbstractTask implements Runnable {
    public final long timeMillis;

    public TimedResumeTask(long timeMillis, Continuation continuation) {
        super(continuation.getContext(), continuation);
        this.timeMillis = timeMillis;
    }

    public void run() {
        TaskContext taskContext = TaskContextProvider.get(getContext());
        ContextKey key = (ContextKey) getContext().get(ContextKey.Key);
        complete(TimedResumeFactory.create(this.timeMillis, taskContext, this, key != null ? key.getTaskId() : null));
    }

    public String describeState() {
        return super.describeState() + "(timeMillis=" + this.timeMillis + ")";
    }
}
