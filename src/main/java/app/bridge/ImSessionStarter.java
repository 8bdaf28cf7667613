/*
 * Bound to one DomainRouter, it either returns a route value or runs a queue coroutine on the
 * calling thread until that coroutine finishes.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.domains.DomainRouter;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlin.jvm.internal.Lambda;

/**
 * kind selects what is returned or started. 0 returns the active route, 1 and 3 its host, and 4
 * the resource base URL. 2 passes a FlushQueueTask to BuildersKt.runBlocking. Other values do the same with a
 * SyncQueueTask.
 */
public final class ImSessionStarter extends Lambda implements Function0 {
    /**
     * Router whose fields are read, and which is handed to the queue tasks.
     */
    public final DomainRouter owner;
    public final int kind;

    public ImSessionStarter(DomainRouter domainRouter, int n) {
        super(0);
        this.kind = n;
        this.owner = domainRouter;
    }

    @Override
    public final Object invoke() {
        DomainRouter domainRouter = this.owner;
        switch (this.kind) {
            case 0: {
                return domainRouter.activeRoute;
            }
            case 1: {
                return domainRouter.activeRoute.baseUrl;
            }
            case 2: {
                try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new FlushQueueTask(domainRouter, null));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                return domainRouter.activeRoute.baseUrl;
            }
            case 4: {
                return domainRouter.resourceBaseUrl;
            }
            default: {
                // awaitNetworkValidation runs before the sync task starts and only on this path.
                // The flush path in case 2 starts immediately.
                SdkRuntime.awaitNetworkValidation();
                try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new SyncQueueTask(domainRouter, null));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
