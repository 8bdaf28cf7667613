package app.chatroom;

import java.util.concurrent.Executor;

/** Where a part of the IM runtime runs its work. */
public class Scheduler implements Executor {
    public final Executor executor;

    public Scheduler(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
