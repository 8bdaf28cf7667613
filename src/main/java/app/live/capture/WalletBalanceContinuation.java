/*
 * Coroutine body that delivers a wallet balance result, computed beforehand, to a
 * WalletBalanceCallback. create copies the callback and the result into a fresh instance. invoke
 * builds such an instance and runs its body at once, and invokeSuspend unwraps the stored result
 * and reports it.
 */
package app.live.capture;

import app.codec.CoroutineResultUtil;
import continuation.Resumable;
import functions.PairFunction;
import results.Done;
import results.Outcome;
import scope.TaskScope;
import suspension.SuspendMarker;
import tasks.SuspendTask;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

public final class WalletBalanceContinuation extends SuspendTask implements PairFunction {
    public final WalletBalanceCallback $callback;
    public final Object result;

    public WalletBalanceContinuation(WalletBalanceCallback walletBalanceCallback, Object result, Resumable resumable) {
        // The arity 2 given to SuspendTask matches the two-argument invoke, which takes a scope
        // and a continuation.
        super(2, resumable);
        this.$callback = walletBalanceCallback;
        this.result = result;
    }

    @Override
    public final Resumable create(Resumable resumable, Object obj) {
        return new WalletBalanceContinuation(this.$callback, this.result, resumable);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TaskScope scope = (TaskScope) obj;
        // The scope goes in as create's second argument, which create does not use.
        WalletBalanceContinuation walletBalanceContinuation = (WalletBalanceContinuation) create((Resumable) obj2, scope);
        Done done = Done.INSTANCE;
        walletBalanceContinuation.invokeSuspend(done);
        return done;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendMarker marker = SuspendMarker.COROUTINE_SUSPENDED;
        // Rethrows if the value the body was resumed with is a failure, before the stored result
        // is read.
        CoroutineResultUtil.throwOnFailure(obj);
        Object obj2 = this.result;
        // A failed balance lookup is reported as an empty balance.
        WalletBalance balance = (WalletBalance) (Outcome.failureOf(obj2) != null ? new WalletBalance(0L, 0L) : obj2);
        // The callback always gets code 0 and "ok", even when the balance was replaced with zeros.
        this.$callback.onResult(0, "ok", balance);
        return Done.INSTANCE;
    }
}
