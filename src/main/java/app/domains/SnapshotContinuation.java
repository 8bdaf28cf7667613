/*
 * Holds the state of a suspended resolveResourceRoute call; invokeSuspend saves the resume value,
 * sets the sign bit of labelBits and calls resolveResourceRoute again with this object.
 */
package app.domains;

public final class SnapshotContinuation extends coroutine.SuspendContinuation {
    public DomainResolution resolution;
    public final DomainManager this$0;
    public Object result;
    public int labelBits = 0;

    public SnapshotContinuation(DomainManager domainManager, coroutine.SuspendContinuation continuation) {
        super(continuation);
        this.this$0 = domainManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return this.this$0.resolveResourceRoute(null, null, 0L, this);
    }
}
