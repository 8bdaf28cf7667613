/*
 * A coroutine body that asks the runtime's picker for a file for a room and sends the result to a
 * bridge callback. When there is no picker it answers at once with code 500 and "picker
 * unavailable". Otherwise it passes a case-0 DispatchLambda as the picker's completion, which
 * turns the picked path or the error into the JSON reply. The body does not suspend, so invoke()
 * finishes it immediately.
 */
package app.bridge;

import kotlin.ResultKt;

import app.live.capture.PickerController;
import widget.BridgeCallback;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class PickerRequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BridgeHost dispatcher;
    public final BridgeCallback callback;
    public final String roomId;

    public PickerRequestCoroutine(BridgeHost dispatcher, BridgeCallback callback, String roomId,
            Continuation completion) {
        super(2, completion);
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.roomId = roomId;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        // A fresh instance with the same captured fields is built per invocation. The scope
        // argument is not kept.
        PickerRequestCoroutine coroutine = (PickerRequestCoroutine) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PickerRequestCoroutine(dispatcher, callback, roomId, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        // The picker comes from SdkRuntime's system component and may be null.
        PickerController picker = SdkRuntime.requireSystem().picker;
        if (picker == null) {
            callback.respond(500, "picker unavailable", null);
        } else {
            // Case 0 of DispatchLambda receives (path, error) and answers the callback with 500
            // and the error, or with 0 and the path.
            picker.pick(roomId, new DispatchLambda(0, callback));
        }
        return Unit.INSTANCE;
    }
}
