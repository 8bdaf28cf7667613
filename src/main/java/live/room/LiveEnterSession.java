package live.room;

import java.util.Map;

/**
 * Immutable snapshot of a joined room: RTC and IM credentials, chat state, expiry times, viewer
 * count and access. hashCode calls hashCode on every reference field except chat, so chat is the
 * only one that may be null.
 */
public final class LiveEnterSession {
    public final String roomId;
    public final long sessionId;
    public final String rtcChannel;
    public final String rtcToken;
    public final int rtcUid;
    public final int hostUid;
    public final String imChannel;
    public final String imAppKey;
    public final String imUserId;
    public final String imToken;
    public final long imExpireAt;
    public final RoomChatState chat;
    public final long tokenExpireAt;
    public final int onlineCount;
    public final long playbackSessionId;
    public final LiveAccessState liveAccess;
    public final boolean liveAccessResolved;

    public LiveEnterSession(final String roomId,
                            final long sessionId,
                            final String rtcChannel,
                            final String rtcToken,
                            final int rtcUid,
                            final int hostUid,
                            final String imChannel,
                            final String imAppKey,
                            final String imUserId,
                            final String imToken,
                            final long imExpireAt,
                            final RoomChatState chat,
                            final long tokenExpireAt,
                            final int onlineCount,
                            final long playbackSessionId,
                            final LiveAccessState liveAccess,
                            final boolean liveAccessResolved) {
        b7.h_2.f(roomId, "roomId");
        this.roomId = roomId;
        this.sessionId = sessionId;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.hostUid = hostUid;
        this.imChannel = imChannel;
        this.imAppKey = imAppKey;
        this.imUserId = imUserId;
        this.imToken = imToken;
        this.imExpireAt = imExpireAt;
        this.chat = chat;
        this.tokenExpireAt = tokenExpireAt;
        this.onlineCount = onlineCount;
        this.playbackSessionId = playbackSessionId;
        this.liveAccess = liveAccess;
        this.liveAccessResolved = liveAccessResolved;
    }

    // Set bits in mask keep the source session's sessionId (0x2), imAppKey (0x80) and playbackSessionId (0x4000).
    public static LiveEnterSession copy(
            final LiveEnterSession session,
            final long sessionId,
            final String imChannel,
            final String imAppKey,
            final String imUserId,
            final String imToken,
            final long imExpireAt,
            final RoomChatState chat,
            final long playbackSessionId,
            final int mask
    ) {
        // All other mask bits are ignored. The mask only decides sessionId, imAppKey and
        // playbackSessionId. imChannel, imUserId, imToken, imExpireAt and chat always come from
        // the arguments, and every other field always comes from the source. For example, mask
        // 0x4082 keeps all three source values. Mask 0 takes all three from the arguments, so a 0L
        // passed there is stored as it is. 127167 (0x1F0BF) contains all three bits.
        return new LiveEnterSession(
                session.roomId,
                (mask & 0x2) != 0 ? session.sessionId : sessionId,
                session.rtcChannel,
                session.rtcToken,
                session.rtcUid,
                session.hostUid,
                imChannel,
                (mask & 0x80) != 0 ? session.imAppKey : imAppKey,
                imUserId,
                imToken,
                imExpireAt,
                chat,
                session.tokenExpireAt,
                session.onlineCount,
                (mask & 0x4000) != 0 ? session.playbackSessionId : playbackSessionId,
                session.liveAccess,
                session.liveAccessResolved
        );
    }

    /**
     * Flattens the session into nested maps. The key "uid" carries rtcUid, and chat keys are
     * snake_case while the rest are camelCase. liveAccess and liveAccess.offer are read without
     * checks, so both must be non-null. A null chat becomes a null "chat" entry.
     */
    public final Map toPayload() {
        RoomChatState roomChatState = chat;
        Map chatPayload = null;
        if (roomChatState != null) {
            String generation = roomChatState.generation;
            String cursor = roomChatState.cursor;
            chatPayload = O6.w_2.d(
                    new N6.d_2("mode", roomChatState.mode),
                    new N6.d_2("resource_status", roomChatState.resourceStatus),
                    new N6.d_2("can_send", roomChatState.canSend),
                    new N6.d_2("reason", roomChatState.reason)
            );
            // equals is called on mode, so mode must be non-null whenever chat is set. preset_feed
            // is added only in preset mode and only when both cursor and generation pass the
            // check.
            if (roomChatState.mode.equals("preset")
                    && !k7.e_2.w(cursor)
                    && !k7.e_2.w(generation)) {
                chatPayload.put("preset_feed", O6.w_2.c(
                        new N6.d_2("generation", generation),
                        new N6.d_2("cursor", cursor),
                        new N6.d_2("poll_after_ms", roomChatState.pollAfterMs)
                ));
            }
        }
        return O6.w_2.c(
                new N6.d_2("roomId", roomId),
                new N6.d_2("sessionId", sessionId),
                new N6.d_2("rtcChannel", rtcChannel),
                new N6.d_2("rtcToken", rtcToken),
                new N6.d_2("uid", rtcUid),
                new N6.d_2("hostUid", hostUid),
                new N6.d_2("imChannel", imChannel),
                new N6.d_2("imAppKey", imAppKey),
                new N6.d_2("imUserId", imUserId),
                new N6.d_2("imToken", imToken),
                new N6.d_2("imExpireAt", imExpireAt),
                new N6.d_2("chat", chatPayload),
                new N6.d_2("tokenExpireAt", tokenExpireAt),
                new N6.d_2("onlineCount", onlineCount),
                new N6.d_2("playbackSessionId", playbackSessionId),
                new N6.d_2("liveAccess", O6.w_2.c(
                        new N6.d_2("accessMode", liveAccess.accessMode),
                        new N6.d_2("allowed", liveAccess.allowed),
                        new N6.d_2("finalAllowed", liveAccess.finalAllowed),
                        new N6.d_2("entitled", liveAccess.entitled),
                        new N6.d_2("permanent", liveAccess.permanent),
                        new N6.d_2("entitlementExpireAt", liveAccess.entitlementExpireAt),
                        new N6.d_2("ticketExempt", liveAccess.ticketExempt),
                        new N6.d_2("dailyFreeSec", liveAccess.dailyFreeSec),
                        new N6.d_2("usedSec", liveAccess.usedSec),
                        new N6.d_2("remainingSec", liveAccess.remainingSec),
                        new N6.d_2("reason", liveAccess.reason),
                        new N6.d_2("nextAction", liveAccess.nextAction),
                        new N6.d_2("offer", O6.w_2.c(
                                new N6.d_2("priceMinor", liveAccess.offer.priceMinor),
                                new N6.d_2("currency", liveAccess.offer.currency),
                                new N6.d_2("durationDays", liveAccess.offer.durationDays),
                                new N6.d_2("durationText", liveAccess.offer.durationText)
                        ))
                )),
                new N6.d_2("liveAccessResolved", liveAccessResolved)
        );
    }

    /**
     * Compares all seventeen fields. Any field added to the class has to be added here and in
     * hashCode, or equal sessions could hash differently.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveEnterSession)) return false;
        LiveEnterSession that = (LiveEnterSession) other;
        if (!b7.h_2.a(roomId, that.roomId)) return false;
        if (sessionId != that.sessionId) return false;
        if (!b7.h_2.a(rtcChannel, that.rtcChannel)) return false;
        if (!b7.h_2.a(rtcToken, that.rtcToken)) return false;
        if (rtcUid != that.rtcUid) return false;
        if (hostUid != that.hostUid) return false;
        if (!b7.h_2.a(imChannel, that.imChannel)) return false;
        if (!b7.h_2.a(imAppKey, that.imAppKey)) return false;
        if (!b7.h_2.a(imUserId, that.imUserId)) return false;
        if (!b7.h_2.a(imToken, that.imToken)) return false;
        if (imExpireAt != that.imExpireAt) return false;
        if (!b7.h_2.a(chat, that.chat)) return false;
        if (tokenExpireAt != that.tokenExpireAt) return false;
        if (onlineCount != that.onlineCount) return false;
        if (playbackSessionId != that.playbackSessionId) return false;
        if (!b7.h_2.a(liveAccess, that.liveAccess)) return false;
        return liveAccessResolved == that.liveAccessResolved;
    }

    @Override
    public final int hashCode() {
        // Uses the same fields in the same order as equals. Only chat is guarded against null.
        int result = roomId.hashCode();
        result = 31 * result + Long.hashCode(sessionId);
        result = 31 * result + rtcChannel.hashCode();
        result = 31 * result + rtcToken.hashCode();
        result = 31 * result + rtcUid;
        result = 31 * result + hostUid;
        result = 31 * result + imChannel.hashCode();
        result = 31 * result + imAppKey.hashCode();
        result = 31 * result + imUserId.hashCode();
        result = 31 * result + imToken.hashCode();
        result = 31 * result + Long.hashCode(imExpireAt);
        result = 31 * result + (chat != null ? chat.hashCode() : 0);
        result = 31 * result + Long.hashCode(tokenExpireAt);
        result = 31 * result + onlineCount;
        result = 31 * result + Long.hashCode(playbackSessionId);
        result = 31 * result + liveAccess.hashCode();
        result = 31 * result + Boolean.hashCode(liveAccessResolved);
        return result;
    }

    @Override
    public final String toString() {
        return "LiveEnterSession(roomId=" + roomId + ", sessionId=" + sessionId + ", rtcChannel=" + rtcChannel + ", rtcToken=" + rtcToken + ", rtcUid=" + rtcUid + ", hostUid=" + hostUid + ", imChannel=" + imChannel + ", imAppKey=" + imAppKey + ", imUserId=" + imUserId + ", imToken=" + imToken + ", imExpireAt=" + imExpireAt + ", chat=" + chat + ", tokenExpireAt=" + tokenExpireAt + ", onlineCount=" + onlineCount + ", playbackSessionId=" + playbackSessionId + ", liveAccess=" + liveAccess + ", liveAccessResolved=" + liveAccessResolved + ")";
    }
}
