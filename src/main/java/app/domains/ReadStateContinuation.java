/*
 * Holds the state of a suspended verifyAndActivate call on the enclosing DomainManager.
 * invokeSuspend records the resume value, sets the sign bit of labelBits and calls
 * verifyAndActivate again with this object, passing null, 0 and false for its other arguments.
 */
package app.domains;

import async.StateHolder;
import async.TaskDispatcher;

public final class ReadStateContinuation extends coroutine.SuspendContinuation {
    public TaskDispatcher dispatcher;
    public boolean forceRefresh;
    public StateHolder state;
    public DomainManager service;
    public final DomainManager this$0;
    public long timeoutMillis;
    public Object result;
    public int labelBits = 0;

    public ReadStateContinuation(DomainManager domainManager, coroutine.SuspendContinuation continuation) {
        super(continuation);
        this.this$0 = domainManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return this.this$0.verifyAndActivate(null, 0L, false, this);
    }
}
