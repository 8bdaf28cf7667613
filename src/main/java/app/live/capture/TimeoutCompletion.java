package app.live.capture;

/** Ends a timed wait once its ready signal arrives. */
public final class TimeoutCompletion extends b7.i_2 implements a7.a_2 {
    public final b7.n_2 done;
    public final SnapshotOverlayController controller;
    public final b7.q_2 timeout;
    public final int requestId;
    public final a7.a_2 action;

    public TimeoutCompletion(
            int requestId,
            SnapshotOverlayController controller,
            a7.a_2 action,
            b7.n_2 done,
            b7.q_2 timeout
    ) {
        super(0);
        this.done = done;
        this.controller = controller;
        this.timeout = timeout;
        this.requestId = requestId;
        this.action = action;
    }

    /**
     * finishTimeout checks and sets done.a first, so a second call with the same done holder does
     * nothing. runWithTimeout gives the same done and timeout holders to its delayed task.
     */
    @Override
    public Object invoke() {
        SnapshotOverlayController.finishTimeout(this.requestId, controller, action, done, timeout);
        return N6.k.a;
    }
}
