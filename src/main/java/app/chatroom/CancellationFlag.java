package app.chatroom;

/**
 * Guards chat calls against release: callers count themselves in activeCount under lock (and
 * notify lock when they leave); once cancelled, no new call starts.
 */
public final class CancellationFlag {
    public final Object lock = new Object();
    public boolean cancelled;
    public int activeCount;
}
