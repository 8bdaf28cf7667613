/*
 * Reports a kick for a room. It looks up the room one step ahead in the coordinator's page
 * controller and passes the kick code, a reason that tells whether such a room exists, the kicked
 * room's id and the next room's id to EventReporter.
 */
package live.room;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.feed.EventReporter;
import app.feed.FeedRoom;

public final class KickNextAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RoomCoordinator coordinator;
    public final FeedRoom room;
    public final int code;

    public KickNextAction(int code, Continuation continuation, RoomCoordinator coordinator, FeedRoom room) {
        super(2, continuation);
        this.coordinator = coordinator;
        this.room = room;
        this.code = code;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        CoroutineScope scope = (CoroutineScope) o;
        // create copies the fields into a new action and the body runs at once; its result is
        // ignored and Unit returned.
        KickNextAction created = (KickNextAction) create(scope, (Continuation) o1);
        Unit unit = Unit.INSTANCE;
        created.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new KickNextAction(code, continuation, coordinator, room);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        FeedRoom next = coordinator.pageController.getRoomAtOffset(1);
        // Example: a next room "b" gives kick_skip_next and "next=b"; no next room gives
        // kick_stay_last and "next=" with an empty id.
        String reason = next != null ? "kick_skip_next" : "kick_stay_last";
        String roomId = room.roomId;
        String nextId;
        if (next != null) {
            nextId = next.roomId;
        } else {
            nextId = null;
        }
        String nextInfo = "next=".concat(nextId == null ? "" : nextId);
        EventReporter.reportKick(code, reason, roomId, nextInfo);
        return Unit.INSTANCE;
    }
}
