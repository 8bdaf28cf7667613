/*
 * Runs one of two RTC steps for a room, chosen by label. Label 0 upgrades to the room: it may
 * prepare the player tracker, then, if the token store's app id and the session's channel and
 * token are set, either updates the current channel in place or joins anew, logs and reports the
 * transition. Label 1 renews the enter token, skipping session-only entries to live-stream rooms,
 * and updates in place only while joined to the session's room with video ready or the stream
 * active. Each body runs without suspending and returns a Boolean, and invoke rebuilds the action
 * around a new continuation.
 */
package live.room;

import app.bridge.SdkRuntime;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.logging.BridgeLogger;
import live.player.LivePlayerController;
import live.rtc.RtcController;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RoomEnterAction extends SuspendLambda implements Function1<Object, Object> {
    // 0: upgrade to room, 1: renew enter token
    public final int label;
    public final FeedRoom room;
    public final RoomCoordinator coordinator;
    public final boolean sessionOnly;
    public final LiveEnterSession session;

    /**
     * The parameter order picks the body: this constructor sets label 0, the other one label 1.
     */
    public RoomEnterAction(FeedRoom room, RoomCoordinator coordinator, boolean sessionOnly, LiveEnterSession session, Continuation continuation) {
        super(1, continuation);
        this.label = 0;
        this.room = room;
        this.coordinator = coordinator;
        this.sessionOnly = sessionOnly;
        this.session = session;
    }

    public RoomEnterAction(boolean sessionOnly, RoomCoordinator coordinator, FeedRoom room, LiveEnterSession session, Continuation continuation) {
        super(1, continuation);
        this.label = 1;
        this.sessionOnly = sessionOnly;
        this.coordinator = coordinator;
        this.room = room;
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object o) {
        boolean inPlace = false;
        // sameRoomJoined starts true. Label 0 clears it when an in-place update is ruled out, and
        // label 1 overwrites it with the renew result except on the skip path, which returns true.
        boolean sameRoomJoined = true;
        switch (label) {
            case 0:
                {
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ResultKt.throwOnFailure(o);
                    SdkRuntime runtime = SdkRuntime.INSTANCE;
                    // Prepares the player tracker only when the RTC client is not yet in this room
                    // and the room is playable.
                    if (!Intrinsics.areEqual(SdkRuntime.requireRtc().getJoinedRoomId(), this.room.roomId) && LivePlayerController.isPlayable(this.room)) {
                        coordinator.roomTracker.prepare(this.room);
                    }
                    String targetRoomId = this.room.roomId;
                    String joinedRoomId = SdkRuntime.requireRtc().getJoinedRoomId();
                    boolean joined = SdkRuntime.requireRtc().getJoined();
                    boolean playable = LivePlayerController.isPlayable(this.room);
                    FeedRoom targetRoom = this.room;
                    Intrinsics.checkNotNullParameter(targetRoom, "room");
                    boolean alreadyInRoom = Intrinsics.areEqual(SdkRuntime.requireRtc().getJoinedRoomId(), targetRoom.roomId);
                    Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
                    // Operator precedence: && binds before ||. keepJoined is 0 when the joined
                    // room differs from the target, or when the client is not joined and the room
                    // not playable, unless sessionOnly and already in the room. Example: same
                    // room, joined false, playable false, alreadyInRoom true gives 1 with
                    // sessionOnly true and 0 with sessionOnly false.
                    int keepJoined = !Intrinsics.areEqual(joinedRoomId, targetRoomId) || !joined && !playable && !alreadyInRoom
                            || !sessionOnly && !joined && !playable ? 0 : 1;
                    LivePlayerController player = coordinator.roomTracker;
                    Intrinsics.checkNotNullParameter(session, "session");
                    String appId = SdkRuntime.requireTokenStore().agoraAppId;
                    // A blank app id only logs an error; nothing is joined or updated and false is
                    // returned.
                    if (StringsKt.isBlank(appId)) {
                        BridgeLogger.error("LivePlayer", "agora appId missing on upgrade", null);
                    } else if (!StringsKt.isBlank(session.rtcChannel) && !StringsKt.isBlank(session.rtcToken)) {
                        // The session's room becomes the player's active room before any RTC call.
                        player.activeRoomId = session.roomId;
                        boolean sameRoom = Intrinsics.areEqual(SdkRuntime.requireRtc().getJoinedRoomId(), session.roomId);
                        // An in-place update needs keepJoined, the joined room equal to the
                        // session's room, and joined true; otherwise a full join runs.
                        if (keepJoined == 0 || !sameRoom || !SdkRuntime.requireRtc().getJoined()) {
                            sameRoomJoined = false;
                        }
                        if (sameRoomJoined) {
                            RtcController rtc = SdkRuntime.requireRtc();
                            String roomId = session.roomId;
                            String channel = session.rtcChannel;
                            String token = session.rtcToken;
                            // inPlace is the update's own result, so it can still be false on this
                            // branch.
                            inPlace = rtc.updateChannelInPlace(session.rtcUid, session.hostUid, roomId, channel, token, appId);
                        } else {
                            RtcController rtc = SdkRuntime.requireRtc();
                            String roomId = session.roomId;
                            String channel = session.rtcChannel;
                            String token = session.rtcToken;
                            // A full join leaves inPlace false.
                            rtc.joinChannel(session.rtcUid, session.hostUid, roomId, channel, token, appId);
                        }
                        BridgeLogger.info("LivePlayer",
                                "upgradeToRoom room=" + session.roomId + " inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined
                                + " sameRoom=" + sameRoom + " renderable=" + SdkRuntime.requireRtc().isVideoReady() + " warms="
                                + SdkRuntime.requireRtc().roomRegistry.warmCount() + " hostUid=" + session.hostUid);
                        String roomId = session.roomId;
                        String currentRoomId = SdkRuntime.requireRtc().getJoinedRoomId();
                        // Uses the joined room id read after the join or update, or an empty
                        // string when there is none.
                        EventReporter.reportRoomTransition("upgrade_to_room", null, 0, roomId, currentRoomId == null ? "" : currentRoomId,
                                null, SdkRuntime.requireRtc().isVideoReady(), SdkRuntime.requireRtc().hasLiveStream(session.roomId),
                                "inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " warms=" + SdkRuntime.requireRtc().roomRegistry.warmCount(),
                                102);
                    } else {
                        // A missing channel or token logs an error, and false is returned.
                        BridgeLogger.error("LivePlayer", "upgrade missing channel/token room=" + session.roomId, null);
                    }
                    return inPlace;
                }
            default:
                {
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ResultKt.throwOnFailure(o);
                    // A session-only entry to a live-stream room skips renewal and returns true.
                    if (this.sessionOnly && LivePlayerController.isLiveStream(this.room.roomId)) {
                        BridgeLogger.info("LiveRoomCoord",
                                "sessionOnly skip renewEnterToken \u2014 live stream room=" + this.room.roomId);
                    } else {
                        Intrinsics.checkNotNullParameter(session, "session");
                        SdkRuntime runtime = SdkRuntime.INSTANCE;
                        String appId = SdkRuntime.requireTokenStore().agoraAppId;
                        // Renewal happens only with app id, channel and token set, the client
                        // joined to the session's room, and video ready or the stream active;
                        // otherwise false is returned.
                        if (!StringsKt.isBlank(appId) && !StringsKt.isBlank(session.rtcChannel) && !StringsKt.isBlank(session.rtcToken)
                                && Intrinsics.areEqual(SdkRuntime.requireRtc().getJoinedRoomId(), session.roomId) && SdkRuntime.requireRtc().getJoined()
                                && (SdkRuntime.requireRtc().isVideoReady() || SdkRuntime.requireRtc().streamActive)) {
                            RtcController rtc = SdkRuntime.requireRtc();
                            String roomId = session.roomId;
                            String channel = session.rtcChannel;
                            String token = session.rtcToken;
                            inPlace = rtc.updateChannelInPlace(session.rtcUid, session.hostUid, roomId, channel, token, appId);
                            // A failed in-place update still counts as renewed while the room has
                            // a live stream, with a warning logged instead of the info line.
                            if (!inPlace && SdkRuntime.requireRtc().hasLiveStream(session.roomId)) {
                                BridgeLogger.warn("LivePlayer", "renewEnterToken keep live stream room=" + session.roomId, null);
                                inPlace = true;
                            } else {
                                BridgeLogger.info("LivePlayer", "renewEnterToken room=" + session.roomId + " renewed=" + inPlace);
                            }
                        }
                        sameRoomJoined = inPlace;
                    }
                    return sameRoomJoined;
                }
        }
    }

    @Override
    public final Object invoke(Object o) {
        // Builds a copy through the constructor that matches label, so the copy runs the same body
        // with the given continuation, and runs it at once.
        switch (this.label) {
            case 0:
                {
                    Continuation continuation = (Continuation) o;
                    return new RoomEnterAction(this.room, coordinator, sessionOnly, session, continuation).invokeSuspend(Unit.INSTANCE);
                }
            default:
                {
                    Continuation continuation = (Continuation) o;
                    return new RoomEnterAction(this.sessionOnly, coordinator, room, session, continuation).invokeSuspend(Unit.INSTANCE);
                }
        }
    }
}
