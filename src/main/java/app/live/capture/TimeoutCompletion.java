package app.live.capture;

/** Ends a timed wait once its ready signal arrives. */
public final class TimeoutCompletion extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.internal.Ref.BooleanRef done;
    public final SnapshotOverlayController controller;
    public final kotlin.jvm.internal.Ref.ObjectRef timeout;
    public final int requestId;
    public final kotlin.jvm.functions.Function0 action;

    public TimeoutCompletion(
            int requestId,
            SnapshotOverlayController controller,
            kotlin.jvm.functions.Function0 action,
            kotlin.jvm.internal.Ref.BooleanRef done,
            kotlin.jvm.internal.Ref.ObjectRef timeout
    ) {
        super(0);
        this.done = done;
        this.controller = controller;
        this.timeout = timeout;
        this.requestId = requestId;
        this.action = action;
    }

    /**
     * finishTimeout checks and sets done.element first, so a second call with the same done holder does
     * nothing. runWithTimeout gives the same done and timeout holders to its delayed task.
     */
    @Override
    public Object invoke() {
        SnapshotOverlayController.finishTimeout(this.requestId, controller, action, done, timeout);
        return kotlin.Unit.INSTANCE;
    }
}
