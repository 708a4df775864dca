/*
 * Common base for queued work. Each task carries a priority, which the executor uses to order its
 * queue, and an optional listener that receives the outcome. Subclasses are built from a
 * TaskBuilder subclass and implement execute.
 */
package install;

public abstract class Task {
    public final int priority;
    public final TaskListener listener;

    public static int priorityOf(Task task) {
        return task.priority;
    }

    public static TaskListener listenerOf(Task task) {
        return task.listener;
    }

    /**
     * Both values are copied out of the builder, so calling the builder's setters later does not
     * change this task.
     */
    public Task(TaskBuilder builder) {
        this.priority = TaskBuilder.priorityOf(builder);
        this.listener = TaskBuilder.listenerOf(builder);
    }

    public abstract void execute();

    public TaskListener getListener() {
        return listener;
    }

    public int getPriority() {
        return priority;
    }

    public static abstract class TaskBuilder {
        public TaskListener listener;
        /**
         * Defaults to 0; the executor runs higher values first.
         */
        public int priority;

        public static int priorityOf(TaskBuilder $this) {
            return $this.priority;
        }

        public static TaskListener listenerOf(TaskBuilder $this) {
            return $this.listener;
        }

        public static void copyFrom(Task task, TaskBuilder builder) {
            builder.setPriority(Task.priorityOf(task));
            builder.setListener(Task.listenerOf(task));
        }

        /**
         * Each concrete builder returns itself here; from and the setters return whatever self
         * gives.
         */
        public abstract TaskBuilder self();

        public TaskBuilder from(Task task) {
            TaskBuilder.copyFrom(task, this);
            return self();
        }

        public TaskBuilder setListener(TaskListener listener) {
            this.listener = listener;
            return self();
        }

        public TaskBuilder setPriority(int priority) {
            this.priority = priority;
            return self();
        }

        @Override
        public String toString() {
            return "Task.TaskBuilder(priority=" + this.priority + ", listener=" + this.listener + ")";
        }
    }
}
