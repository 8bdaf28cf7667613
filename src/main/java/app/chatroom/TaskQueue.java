/*
 * Runs chat tasks one at a time, in submission order, on a single thread made by a CancelHandler.
 * A task's exception is logged and swallowed, so later tasks still run.
 */
package app.chatroom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import kotlin.jvm.functions.Function0;

/** A single-thread queue for chat calls; submit gives null once the queue is closed. */
public final class TaskQueue {
    public final ExecutorService executor;

    public TaskQueue(int kind) {
        this.executor = Executors.newSingleThreadExecutor(new CancelHandler(2 + kind));
    }

    public Future<?> submit(Function0<?> task) {
        // The catch below covers a close that lands between this check and submit.
        if (executor.isShutdown()) return null;
        try {
            return executor.submit(() -> {
                try {
                    task.invoke();
                } catch (Throwable throwable) {
                    ImManager.logError("im task failed", throwable);
                }
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    public void close() {
        // shutdownNow interrupts the running task and drops queued ones, whose futures never
        // complete.
        executor.shutdownNow();
    }
}
