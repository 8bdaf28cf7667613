/*
 * Holds the state of a suspended DomainManager.discoverDomains call. When resumed, invokeSuspend
 * saves the incoming value in result, sets the sign bit of labelBits and calls discoverDomains
 * again with this object as its continuation, returning whatever that call returns.
 */
package app.domains;

import java.io.IOException;

public final class PoolEndpointContinuation extends coroutine.SuspendContinuation {
    public ClientDomainsResponse pool;
    public long expiresAt;
    public DomainManager service;
    public final DomainManager this$0;
    public Object result;
    public int labelBits = 0;

    public PoolEndpointContinuation(DomainManager domainManager, coroutine.SuspendContinuation continuation) {
        super(continuation);
        this.this$0 = domainManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return DomainManager.discoverDomains(this.this$0, 0L, this);
    }
}
