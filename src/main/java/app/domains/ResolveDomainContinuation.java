/*
 * Holds the state of a suspended DomainManager.tryRefreshPool call. On resume, invokeSuspend
 * stores the value in result, sets the sign bit of labelBits and re-enters tryRefreshPool with
 * this object as continuation, returning its result.
 */
package app.domains;

public final class ResolveDomainContinuation extends coroutine.SuspendContinuation {
    public limits.Budget cacheLock;
    public ClientDomainsResponse resolution;
    public DomainManager service;
    public long timeoutMillis;
    public final DomainManager this$0;
    public Object result;
    public int labelBits = 0;

    public ResolveDomainContinuation(DomainManager domainManager, coroutine.SuspendContinuation continuation) {
        super(continuation);
        this.this$0 = domainManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return DomainManager.tryRefreshPool(this.this$0, 0L, null, this);
    }
}
