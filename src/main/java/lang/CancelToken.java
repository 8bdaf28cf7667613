package lang;

/** A flag that cancels one delayed task (RtcController's DelayedRebind) once set. */
public final class CancelToken {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
