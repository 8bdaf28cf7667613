/*
 * Stops a room. It reports an rtc_stop event with the code, releases the current player and resets
 * the coordinator's room tracker. It then updates the feed: code 6002 marks the room closed, the
 * feed selects the room when it is not already current, and settling and pager scrolling are
 * turned back on.
 */
package live.room;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import live.player.LivePlayerController;

public final class StopRoomAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final FeedRoom room;
    public final int code;
    public final RoomCoordinator coordinator;

    public StopRoomAction(int code, Continuation continuation, RoomCoordinator coordinator, FeedRoom room) {
        super(2, continuation);
        this.room = room;
        this.code = code;
        this.coordinator = coordinator;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        CoroutineScope scope = (CoroutineScope) o;
        // create copies the fields into a new action and the body runs at once; its result is
        // ignored and Unit returned.
        StopRoomAction created = (StopRoomAction) create(scope, (Continuation) o1);
        Unit unit = Unit.INSTANCE;
        created.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new StopRoomAction(code, continuation, coordinator, room);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        String roomId = room.roomId;
        String id = room.roomId;
        String none = null;
        EventReporter.reportEvent(code, 8, "rtc_stop", roomId, null);
        RoomFeedController feed = coordinator.pageController;
        LivePlayerController.releaseCurrent();
        coordinator.roomTracker.reset();
        // Only code 6002 marks the room closed; other codes leave it as it is.
        if (code == 6002) {
            feed.markRoomClosed(id);
        }
        FeedRoom current = feed.currentRoom();
        // The ids are compared, with null when no room is current, so having no current room also
        // leads to selection.
        if (!Intrinsics.areEqual(current != null ? current.roomId : none, id)) {
            feed.selectRoomById(id);
        }
        // Both are set on every stop, after any selection.
        feed.allowSettle = true;
        feed.feedPager.setScrollEnabled(true);
        return Unit.INSTANCE;
    }
}
