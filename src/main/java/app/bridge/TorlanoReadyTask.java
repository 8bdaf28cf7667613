/*
 * Coroutine body that answers a bridge callback with code 0 and "ok", first setting
 * TorlanoCallActivity.pendingFinish when a call has started. invoke creates a fresh instance
 * through create and runs invokeSuspend at once with Unit; with no suspension point, the response
 * is sent within that call.
 */
package app.bridge;

import com.zb.live.sdk.torlano.TorlanoCallActivity;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import widget.BridgeCallback;

public final class TorlanoReadyTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BridgeCallback callback;

    public TorlanoReadyTask(BridgeCallback callback, Continuation completion) {
        super(2, completion);
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        TorlanoReadyTask task = (TorlanoReadyTask) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new TorlanoReadyTask(callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the flag is touched or the callback answered.
        ResultKt.throwOnFailure(result);
        if (TorlanoCallActivity.callStarted) {
            TorlanoCallActivity.pendingFinish = true;
        }
        callback.respond(0, "ok", null);
        return Unit.INSTANCE;
    }
}
