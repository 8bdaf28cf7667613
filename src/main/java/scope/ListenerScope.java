package scope;

import app.chatroom.Scheduler;
import kotlin.jvm.functions.Function1;

/**
 * A listener scope of ImManager: dispatch runs an action on a listener on the scope's scheduler
 * (the main thread). A delivery is dropped when the listener is null, when the scope was cleared,
 * or when bump() was called after it was queued (the listener was replaced meanwhile).
 */
public final class ListenerScope {
    public final Scheduler scheduler;
    private volatile long version;
    private volatile boolean cleared;

    public ListenerScope(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void dispatch(Object listener, Function1 action) {
        if (listener == null || cleared) return;
        long queuedVersion = version;
        scheduler.execute(() -> {
            if (!cleared && queuedVersion == version) action.invoke(listener);
        });
    }

    public void bump() {
        version++;
    }

    public void clear() {
        cleared = true;
        version++;
    }
}
