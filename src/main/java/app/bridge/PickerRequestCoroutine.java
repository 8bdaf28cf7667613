package app.bridge;

import app.codec.CoroutineResultUtil;

import app.live.capture.PickerController;
import widget.BridgeCallback;

import common.Unit;
import concurrent.CoroutineScope;
import continuation.Continuation;
import coroutine.SuspendLambda;
import functions.Function2;
import suspension.SuspendState;

/**
 * Asks the system picker for a file for a room and answers the bridge callback with the path or an
 * error.
 */
public final class PickerRequestCoroutine extends SuspendLambda implements Function2 {
    public final BridgeDispatcher dispatcher;
    public final BridgeCallback callback;
    public final String roomId;

    public PickerRequestCoroutine(BridgeDispatcher dispatcher, BridgeCallback callback, String roomId,
            Continuation completion) {
        super(2, completion);
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.roomId = roomId;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        // Each call builds a fresh coroutine and runs it synchronously. The caller always gets
        // Unit.
        PickerRequestCoroutine coroutine = (PickerRequestCoroutine) create((Continuation) completion, coroutineScope);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        // The scope value is not kept. Only the dispatcher, callback and room are copied.
        BridgeCallback callback = this.callback;
        String roomId = this.roomId;
        return new PickerRequestCoroutine(dispatcher, callback, roomId, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;
        CoroutineResultUtil.throwOnFailure(result);
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        PickerController picker = SdkRuntime.requireSystem().picker;
        // Without a picker the callback is answered at once with 500. Otherwise DispatchLambda
        // case 0 answers with the error or the chosen path.
        if (picker == null) {
            callback.respond(500, "picker unavailable", null);
        } else {
            picker.pick(roomId, new DispatchLambda(0, callback));
        }
        return Unit.INSTANCE;
    }
}
