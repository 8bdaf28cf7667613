/*
 * A two-argument lambda whose owner and arguments depend on caseIndex. Case 0 turns a picker
 * result (path, error) into a JSON response on a BridgeCallback. Case 1 blocks on a DispatchTask
 * coroutine for a DomainRouter and returns its Boolean. Case 2 does nothing. Any other value
 * handles a pager settling on a FeedRoom for a RoomCoordinator. That handler logs the settle
 * twice, then either turns the scroll toggle off because the room is already shown, or cancels the
 * pending job and re-enters the room, at once or through a debounced coroutine. Checked exceptions
 * are rethrown unchanged.
 */
package app.bridge;

import org.json.JSONObject;

import app.domains.DomainRouter;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import kotlin.jvm.functions.Function1;
import live.player.LivePlayerController;
import app.scanner.RouteSnapshot;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlin.jvm.functions.Function2;
import live.room.DebouncedEnterContinuation;
import live.room.LiveEnterSession;
import live.room.LiveMode;
import live.room.RoomCoordinator;
import live.room.RoomScreen;
import app.logging.BridgeLogger;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import widget.BridgeCallback;

public final class DispatchLambda extends Lambda implements Function2 {
    public final int caseIndex;
    /**
     * Cast per case: a BridgeCallback for case 0, a DomainRouter for case 1, and a RoomCoordinator
     * for the default case.
     */
    public final Object owner;

    public DispatchLambda(int caseIndex, Object owner) {
        super(2);
        this.caseIndex = caseIndex;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        try {
            // Shared fallback text for null room ids in the pager-settle logs and in the path
            // reply.
            String empty = "";
            switch (caseIndex) {
                case 0:
                    {
                        String path = (String) first;
                        String error = (String) second;
                        BridgeCallback callback = (BridgeCallback) this.owner;
                        // A non-null error wins even when a path is present, giving code 500 with
                        // the error text. Otherwise code 0 is sent with "path" set to the path, or
                        // to an empty string if the path is null.
                        if (error != null) {
                            callback.respond(500, error, null);
                        } else {
                            callback.respond(0, "success", new JSONObject().put("path", path != null ? path : empty));
                        }
                        return Unit.INSTANCE;
                    }
                case 1:
                    {
                        RouteSnapshot failed = (RouteSnapshot) first;
                        // The second argument may be any Number. It is narrowed to a long timeout
                        // in milliseconds for DispatchTask.
                        long timeoutMs = ((Number) second).longValue();
                        // runBlocking holds the calling thread until DispatchTask finishes. Its
                        // result is cast to Boolean and becomes this lambda's return value.
                        return (Boolean) BuildersKt
                                .runBlocking(EmptyCoroutineContext.INSTANCE, new DispatchTask(timeoutMs, (DomainRouter) this.owner, failed));
                    }
                case 2:
                    return Unit.INSTANCE;
                default:
                    {
                        FeedRoom room = (FeedRoom) first;
                        RoomCoordinator coordinator = (RoomCoordinator) this.owner;
                        // Only a coordinator in ROOM state reacts. In any other state the settle
                        // is dropped without logging.
                        if (coordinator.state == LiveMode.ROOM) {
                            int index = coordinator.pageController.currentIndexOrZero();
                            String roomId = room.roomId;
                            LiveEnterSession session = coordinator.session;
                            String sessionRoomId;
                            if (session != null) {
                                sessionRoomId = session.roomId;
                            } else {
                                sessionRoomId = null;
                            }
                            String sessionRoom = sessionRoomId == null ? "" : sessionRoomId;
                            SdkRuntime runtime = SdkRuntime.INSTANCE;
                            String currentRoom = SdkRuntime.requireRtc().currentRoom;
                            String rtcRoom = currentRoom == null ? "" : currentRoom;
                            String roomKey = EventReporter.roomKeyOf(index, coordinator.pageController.roomIds());
                            StringBuilder builder = new StringBuilder("last=");
                            FeedRoom lastRoom = coordinator.room;
                            String lastRoomId;
                            if (lastRoom != null) {
                                lastRoomId = lastRoom.roomId;
                            } else {
                                lastRoomId = null;
                            }
                            // First diagnostic log, built from the page index, the settled room,
                            // the session room, the RTC room, the room key and a summary of stream
                            // readiness. Null ids are shown as empty strings.
                            EventReporter.logDetailed("coord_pager_settled", index, roomId, sessionRoom, rtcRoom, 0,
                                    roomKey,
                                    builder.append(lastRoomId == null ? "" : lastRoomId).append(" streamSettled=")
                                            .append(coordinator.pageController.isRoomPromoted(room))
                                            .append(" primaryReady=").append(LivePlayerController.isRoomActive(room))
                                            .toString(),
                                    72);
                            RoomFeedController controller = coordinator.pageController;
                            String targetRoomId = room.roomId;
                            LiveEnterSession enterSession = coordinator.session;
                            String enterRoomId;
                            if (enterSession != null) {
                                enterRoomId = enterSession.roomId;
                            } else {
                                enterRoomId = null;
                            }
                            if (enterRoomId == null) {
                                enterRoomId = "";
                            }
                            StringBuilder detail = new StringBuilder("streamSettled=")
                                    .append(coordinator.pageController.isRoomPromoted(room))
                                    .append(" primaryReadyOnTarget=").append(LivePlayerController.isRoomActive(room))
                                    .append(" last=");
                            FeedRoom previousRoom = coordinator.room;
                            String previousRoomId;
                            if (previousRoom != null) {
                                previousRoomId = previousRoom.roomId;
                            } else {
                                previousRoomId = null;
                            }
                            // Second diagnostic log with the same event name, written through the
                            // page controller.
                            controller.logEvent("coord_pager_settled", targetRoomId, enterRoomId,
                                    detail.append(previousRoomId == null ? "" : previousRoomId).toString());
                            FeedRoom settledRoom = coordinator.room;
                            String settledRoomId = settledRoom != null ? settledRoom.roomId : null;
                            String targetId = room.roomId;
                            RoomScreen screen = coordinator.mode;
                            RoomScreen errorScreen = RoomScreen.ERROR;
                            // 1 when the coordinator is showing the error screen, otherwise 0.
                            int isError = screen == errorScreen ? 1 : 0;
                            ImRoomIntentTicket ticket = coordinator.enterToken;
                            String ticketRoomId = ticket != null ? ticket.businessRoomId : null;
                            // Same room settled again while the IM room points elsewhere: re-enter to restore IM.
                            int restoreIm;
                            // Example: the coordinator room is "A", the settled room is "A", the
                            // screen is not ERROR and the enter ticket names "B". Then restoreIm
                            // is 1 and the else branch below re-enters "A".
                            if (Intrinsics.areEqual(settledRoomId, targetId) && isError == 0
                                    && !Intrinsics.areEqual(ticketRoomId, targetId)) {
                                restoreIm = 1;
                            } else {
                                restoreIm = 0;
                            }
                            FeedRoom currentFeedRoom = coordinator.room;
                            // The same room is settled, no error is shown and no IM restore is
                            // needed, so nothing is re-entered and only the scroll toggle is set
                            // to false. A null toggle is skipped.
                            if (Intrinsics.areEqual(currentFeedRoom != null ? currentFeedRoom.roomId : null, room.roomId)
                                    && coordinator.mode != errorScreen && restoreIm == 0) {
                                Function1 scrollToggle = coordinator.onScrollToggle;
                                if (scrollToggle != null) {
                                    scrollToggle.invoke(Boolean.FALSE);
                                }
                            } else {
                                if (restoreIm != 0) {
                                    BridgeLogger.logInfo("LiveRoomCoord",
                                            "same-room settle restoring IM room=" + room.roomId);
                                }
                                // exitJob also holds the debounced enter launched below.
                                // Cancelling it first means a newer settle replaces any older
                                // pending enter or exit.
                                Job exitJob = coordinator.exitJob;
                                if (exitJob != null) {
                                    exitJob.cancel(null);
                                }
                                // When the page controller has not promoted this room and the
                                // player is not active on it, there is no stream yet. In that case
                                // the settle is reported and the enter is deferred to a debounced
                                // coroutine. Otherwise the room is entered at once.
                                if (!coordinator.pageController.isRoomPromoted(room)
                                        && !LivePlayerController.isRoomActive(room)) {
                                    String noStreamRoomId = room.roomId;
                                    StringBuilder noStreamDetail = new StringBuilder("hasCred=")
                                            .append(room.hasCredentials()).append(" last=");
                                    FeedRoom lastFeedRoom = coordinator.room;
                                    String lastFeedRoomId;
                                    if (lastFeedRoom != null) {
                                        lastFeedRoomId = lastFeedRoom.roomId;
                                    } else {
                                        lastFeedRoomId = null;
                                    }
                                    EventReporter.reportEvent(0, 4, "pager_settled_no_stream", noStreamRoomId,
                                            noStreamDetail.append(lastFeedRoomId != null ? lastFeedRoomId : empty)
                                                    .toString());
                                    // The job is stored so that the next settle can cancel it at
                                    // the step above.
                                    coordinator.exitJob = BuildersKt.launch(SdkRuntime.mainScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                            new DebouncedEnterContinuation(coordinator, room, null));
                                } else {
                                    coordinator.enterRoom(room, true, true);
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as those from the JSONObject put in case 0, leave through
            // here without being declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
