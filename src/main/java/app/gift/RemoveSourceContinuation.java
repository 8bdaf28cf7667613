/*
 * Coroutine body that releases one pending source on the manager: it removes the source from
 * pendingSources, lowers pendingCount by one without going below zero, and then asks the manager
 * to schedule the next item.
 */
package app.gift;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class RemoveSourceContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final GiftManager manager;
    public final String source;

    public RemoveSourceContinuation(GiftManager manager, String source, Continuation completion) {
        super(2, completion);
        this.manager = manager;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance bound to the given completion and runs its body at
        // once with Unit, returning Unit.
        RemoveSourceContinuation removeSourceContinuation = (RemoveSourceContinuation) create(obj, (Continuation) obj2);
        Unit result = Unit.INSTANCE;
        removeSourceContinuation.invokeSuspend(result);
        return result;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new RemoveSourceContinuation(this.manager, this.source, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the value it was resumed with carries a failure, before any manager state is
        // touched.
        ResultKt.throwOnFailure(obj);
        GiftManager giftManager = this.manager;
        giftManager.pendingSources.remove(this.source);
        // Clamped so an extra release cannot make the count negative: with pendingCount 0, i
        // becomes -1 and is stored as 0.
        int i = giftManager.pendingCount - 1;
        if (i < 0) {
            i = 0;
        }
        giftManager.pendingCount = i;
        giftManager.scheduleNext();
        return Unit.INSTANCE;
    }
}
