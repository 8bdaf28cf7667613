/*
 * Coroutine body that only reports "seamlessEnter disabled" to the coordinator's onRoomOpened
 * handler. invoke creates a fresh instance through create, runs invokeSuspend once and returns
 * Unit.
 */
package live.room;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import app.live.capture.LiveContainerEventHandler;

public final class SeamlessDisabledLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public SeamlessDisabledLambda(RoomCoordinator coordinator, Continuation completion) {
        super(2, completion);
        this.coordinator = coordinator;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        SeamlessDisabledLambda lambda = (SeamlessDisabledLambda) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SeamlessDisabledLambda(this.coordinator, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed incoming result is rethrown here before the handler is reached.
        ResultKt.throwOnFailure($result);
        LiveContainerEventHandler it = this.coordinator.onRoomOpened;
        // The handler is optional. When it is null the message is dropped and the body still
        // completes normally.
        if (it != null) {
            it.invoke("seamlessEnter disabled");
        }
        return Unit.INSTANCE;
    }

    public final RoomCoordinator coordinator;
}
