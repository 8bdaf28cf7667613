package app.chatroom;

/**
 * The main-thread scheduler of an ImManager: kind 0 serves the room listener scope, 1 the token
 * listener scope, 2 the login controller. All post to the manager's main handler.
 */
public final class MainThreadScheduler extends Scheduler {
    public final int kind;

    public MainThreadScheduler(int kind, ImManager manager) {
        super(manager.mainHandler::post);
        this.kind = kind;
    }
}
