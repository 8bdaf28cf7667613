package live.room;

import Y3.X4_2;
import app.bridge.ImManager;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.logging.BridgeLogger;
import live.player.LivePlayerController;
import live.rtc.RtcController;

public final class RoomEnterAction extends T6.h_2 implements a7.l_2 {
    // 0: upgrade to room, 1: renew enter token
    public final int label;
    public final FeedRoom room;
    public final RoomCoordinator coordinator;
    public final boolean sessionOnly;
    public final LiveEnterSession session;

    /**
     * This parameter order builds the upgrade body (label 0).
     */
    public RoomEnterAction(FeedRoom room, RoomCoordinator coordinator, boolean sessionOnly, LiveEnterSession session, R6.d_2 continuation) {
        super(1, continuation);
        this.label = 0;
        this.room = room;
        this.coordinator = coordinator;
        this.sessionOnly = sessionOnly;
        this.session = session;
    }

    /**
     * This parameter order builds the token-renewal body (label 1).
     */
    public RoomEnterAction(boolean sessionOnly, RoomCoordinator coordinator, FeedRoom room, LiveEnterSession session, R6.d_2 continuation) {
        super(1, continuation);
        this.label = 1;
        this.sessionOnly = sessionOnly;
        this.coordinator = coordinator;
        this.room = room;
        this.session = session;
    }

    @Override
    public final Object m(Object o) {
        int label = this.label;
        boolean inPlace = false;
        boolean sameRoomJoined = true;
        switch (label) {
            case 0:
                {
                    S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
                    X4_2.b(o);
                    ImManager manager = ImManager.INSTANCE;
                    // The tracker is prepared only if RTC is not already in this room and the room
                    // is playable.
                    if (!b7.h_2.a(ImManager.rtc().joinedRoomId, this.room.roomId) && LivePlayerController.isPlayable(this.room)) {
                        coordinator.roomTracker.prepare(this.room);
                    }
                    boolean sessionOnly = this.sessionOnly;
                    String targetRoomId = this.room.roomId;
                    String joinedRoomId = ImManager.rtc().joinedRoomId;
                    boolean joined = ImManager.rtc().joined;
                    boolean playable = LivePlayerController.isPlayable(this.room);
                    FeedRoom targetRoom = this.room;
                    b7.h_2.f(targetRoom, "room");
                    boolean alreadyInRoom = b7.h_2.a(ImManager.rtc().joinedRoomId, targetRoom.roomId);
                    b7.h_2.f(targetRoomId, "targetRoomId");
                    // keepJoined is 1 only while RTC points at the target room, and outside
                    // session-only mode it also needs the client joined or the room playable.
                    int keepJoined = !b7.h_2.a(joinedRoomId, targetRoomId) || !joined && !playable && !alreadyInRoom
                            || !sessionOnly && !joined && !playable ? 0 : 1;
                    LivePlayerController player = coordinator.roomTracker;
                    LiveEnterSession session = this.session;
                    b7.h_2.f(session, "session");
                    String appId = ImManager.config().agoraAppId;
                    // Without an app id, nothing is joined or updated and false is returned.
                    if (k7.e_2.w(appId)) {
                        BridgeLogger.error("LivePlayer", "agora appId missing on upgrade", null);
                    } else if (!k7.e_2.w(session.channel) && !k7.e_2.w(session.token)) {
                        player.activeRoomId = session.roomId;
                        boolean sameRoom = b7.h_2.a(ImManager.rtc().joinedRoomId, session.roomId);
                        // An in-place update needs keepJoined, the session's room equal to the
                        // joined room, and an active join; otherwise the channel is joined afresh.
                        if (keepJoined == 0 || !sameRoom || !ImManager.rtc().joined) {
                            sameRoomJoined = false;
                        }
                        if (sameRoomJoined) {
                            RtcController rtc = ImManager.rtc();
                            String roomId = session.roomId;
                            String channel = session.channel;
                            String token = session.token;
                            // inPlace can only become true here; a fresh join always leaves it
                            // false.
                            inPlace = rtc.updateChannelInPlace(session.localUid, session.hostUid, roomId, channel, token, appId);
                        } else {
                            RtcController rtc = ImManager.rtc();
                            String roomId = session.roomId;
                            String channel = session.channel;
                            String token = session.token;
                            rtc.joinChannel(session.localUid, session.hostUid, roomId, channel, token, appId);
                        }
                        BridgeLogger.info("LivePlayer",
                                "upgradeToRoom room=" + session.roomId + " inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined
                                + " sameRoom=" + sameRoom + " renderable=" + ImManager.rtc().isRenderable() + " warms="
                                + ImManager.rtc().warmCache.count() + " hostUid=" + session.hostUid);
                        String roomId = session.roomId;
                        String currentRoomId = ImManager.rtc().joinedRoomId;
                        // An empty string is reported when no room is joined.
                        EventReporter.reportRoomTransition("upgrade_to_room", null, 0, roomId, currentRoomId == null ? "" : currentRoomId,
                                null, ImManager.rtc().isRenderable(), ImManager.rtc().hasLiveStream(session.roomId),
                                "inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " warms=" + ImManager.rtc().warmCache.count(),
                                102);
                    } else {
                        BridgeLogger.error("LivePlayer", "upgrade missing channel/token room=" + session.roomId, null);
                    }
                    // True only for a successful in-place update; every error path returns false.
                    return inPlace;
                }
            default:
                {
                    S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
                    X4_2.b(o);
                    // Session-only mode skips renewal for a live-stream room and returns true
                    // without touching the channel.
                    if (this.sessionOnly && LivePlayerController.isLiveStream(this.room.roomId)) {
                        BridgeLogger.info("LiveRoomCoord",
                                "sessionOnly skip renewEnterToken \u2014 live stream room=" + this.room.roomId);
                    } else {
                        LiveEnterSession session = this.session;
                        b7.h_2.f(session, "session");
                        ImManager manager = ImManager.INSTANCE;
                        String appId = ImManager.config().agoraAppId;
                        // Renews only with non-blank ids, RTC joined to the session's room, and
                        // rendering or streaming; otherwise returns false.
                        if (!k7.e_2.w(appId) && !k7.e_2.w(session.channel) && !k7.e_2.w(session.token)
                                && b7.h_2.a(ImManager.rtc().joinedRoomId, session.roomId) && ImManager.rtc().joined
                                && (ImManager.rtc().isRenderable() || ImManager.rtc().streamActive)) {
                            RtcController rtc = ImManager.rtc();
                            String roomId = session.roomId;
                            String channel = session.channel;
                            String token = session.token;
                            inPlace = rtc.updateChannelInPlace(session.localUid, session.hostUid, roomId, channel, token, appId);
                            // A failed in-place update still counts as renewed while the room has
                            // a live stream.
                            if (!inPlace && ImManager.rtc().hasLiveStream(session.roomId)) {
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
        // Each call builds a fresh action with the same fields and label, bound to the given
        // continuation.
        switch (this.label) {
            case 0:
                {
                    R6.d_2 continuation = (R6.d_2) o;
                    boolean sessionOnly = this.sessionOnly;
                    LiveEnterSession session = this.session;
                    return new RoomEnterAction(this.room, coordinator, sessionOnly, session, continuation).m(N6.k.a);
                }
            default:
                {
                    R6.d_2 continuation = (R6.d_2) o;
                    FeedRoom room = this.room;
                    LiveEnterSession session = this.session;
                    return new RoomEnterAction(this.sessionOnly, coordinator, room, session, continuation).m(N6.k.a);
                }
        }
    }
}
