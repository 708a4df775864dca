/*
 * Runs submitted suspend blocks one at a time, in submission order, on one dedicated named thread.
 * submit tags each block with the Job of the caller's scope and puts it on an unbounded channel. A
 * single consumer coroutine, started in init, drains that channel. A task is skipped if its owner
 * is no longer active when it is dequeued, and it is cancelled if the owner finishes while it
 * runs. close stops new submissions, then ends the consumer and the thread.
 */
package app.media2

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class TaskQueue(threadName: String) : Closeable {
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, threadName)
    }.asCoroutineDispatcher()

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Unlimited capacity means trySend fails only once the channel is closed, so submit returns
     * false only after close.
     */
    private val channel = Channel<Task>(Channel.UNLIMITED)

    data class Task(
        val ownerJob: Job,
        val block: suspend () -> Unit
    )

    init {
        scope.launch {
            for (task in channel) {
                // Tasks whose owner was cancelled while still queued are dropped without running.
                if (!task.ownerJob.isActive) continue
                try {
                    coroutineScope {
                        // 串行执行：等待任务完成
                        val child = launch { task.block() }
                        // ownerJob 结束时，child 随之取消
                        val cancelHandle = task.ownerJob.invokeOnCompletion { child.cancel() }
                        try {
                            // The loop waits here, so the next task cannot start even when this
                            // block suspends; disposing afterwards stops handlers from piling up
                            // on long-lived owner Jobs.
                            child.join()
                        } finally {
                            cancelHandle.dispose()
                        }
                    }
                } catch (e: CancellationException) {
                    // 正常取消，忽略即可
                } catch (e: Throwable) {
                    // Other failures are printed and the loop goes on to the next task.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun close() {
        // The channel is closed first so later submits fail, then the consumer is cancelled, then
        // the executor thread is shut down.
        channel.close()
        scope.cancel()
        dispatcher.close()
    }

    fun submit(
        scope: CoroutineScope,
        block: suspend () -> Unit
    ): Boolean {
        // A scope without a Job, such as GlobalScope, is rejected because the task needs an owner
        // to check and watch.
        val handle = scope.coroutineContext[Job]
            ?: throw IllegalStateException("scope 必须包含 Job")
        return channel.trySend(Task(handle, block)).isSuccess
    }
}
