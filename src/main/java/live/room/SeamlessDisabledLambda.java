package live.room;

import Y3.X4_2;

import app.live.capture.LiveContainerEventHandler;

/**
 * Passes a fixed message to the onRoomOpened handler saying seamless entry is disabled. With no
 * handler set, it does nothing. d runs the body at once and returns unit.
 */
public final class SeamlessDisabledLambda extends T6.h_2 implements a7.p_2 {
    public SeamlessDisabledLambda(RoomCoordinator coordinator, R6.d_2 completion) {
        super(2, completion);
        this.coordinator = coordinator;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        l7.y_2 coroutineScope = (l7.y_2) scope;
        SeamlessDisabledLambda lambda = (SeamlessDisabledLambda) j((R6.d_2) completion, coroutineScope);
        N6.k unit = N6.k.a;
        lambda.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        return new SeamlessDisabledLambda(this.coordinator, completion);
    }

    @Override
    public final Object m(Object $result) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b($result);
        LiveContainerEventHandler it = this.coordinator.onRoomOpened;
        if (it != null) {
            it.invoke("seamlessEnter disabled");
        }
        return N6.k.a;
    }

    public final RoomCoordinator coordinator;
}
