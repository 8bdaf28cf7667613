/*
 * Immutable value holding what a room entry yields. It carries the RTC channel, token and uids,
 * the IM chatroom credentials, the chat state, the expiries, the online count, the playback
 * session id and the access decision. copy derives a new session from an existing one. toPayload
 * flattens a session into nested string-keyed maps. equals, hashCode and toString each cover every
 * field in declaration order.
 */
package live.room;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
    /**
     * Carried through copy and the payload unchanged.
     */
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
        // roomId is the only argument null-checked here. hashCode still dereferences rtcChannel,
        // rtcToken, imChannel, imAppKey, imUserId, imToken and liveAccess. toPayload dereferences
        // liveAccess and its offer. Those fields are expected non-null as well.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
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
        // Room, RTC, tokenExpireAt, onlineCount and access fields always come from the source
        // session. imChannel, imUserId, imToken, imExpireAt and chat always come from the
        // arguments. Example: with session.sessionId=5 and argument 9, mask 0x2 yields 5 and mask
        // 0 yields 9. An argument whose mask bit is set, such as a null imAppKey, is ignored.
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
     * Returns a read-only map whose "chat" entry is itself a map or null. The "liveAccess" entry
     * nests an "offer" map.
     */
    public final Map toPayload() {
        RoomChatState roomChatState = chat;
        Map chatPayload = null;
        // A null chat state leaves the "chat" key present but mapped to null.
        if (roomChatState != null) {
            String generation = roomChatState.generation;
            String cursor = roomChatState.cursor;
            // The map is mutable because "preset_feed" may be added to it afterwards.
            chatPayload = MapsKt.mutableMapOf(
                    new Pair("mode", roomChatState.mode),
                    new Pair("resource_status", roomChatState.resourceStatus),
                    new Pair("can_send", roomChatState.canSend),
                    new Pair("reason", roomChatState.reason)
            );
            // preset_feed is added only for mode "preset" with a non-blank cursor and generation.
            // Whitespace-only counts as blank. For example, mode "live" never gets it, and neither
            // does "preset" with an empty cursor.
            if (roomChatState.mode.equals("preset")
                    && !StringsKt.isBlank(cursor)
                    && !StringsKt.isBlank(generation)) {
                chatPayload.put("preset_feed", MapsKt.mapOf(
                        new Pair("generation", generation),
                        new Pair("cursor", cursor),
                        new Pair("poll_after_ms", roomChatState.pollAfterMs)
                ));
            }
        }
        // Keys mostly mirror the field names, but rtcUid is published as "uid".
        return MapsKt.mapOf(
                new Pair("roomId", roomId),
                new Pair("sessionId", sessionId),
                new Pair("rtcChannel", rtcChannel),
                new Pair("rtcToken", rtcToken),
                new Pair("uid", rtcUid),
                new Pair("hostUid", hostUid),
                new Pair("imChannel", imChannel),
                new Pair("imAppKey", imAppKey),
                new Pair("imUserId", imUserId),
                new Pair("imToken", imToken),
                new Pair("imExpireAt", imExpireAt),
                new Pair("chat", chatPayload),
                new Pair("tokenExpireAt", tokenExpireAt),
                new Pair("onlineCount", onlineCount),
                new Pair("playbackSessionId", playbackSessionId),
                new Pair("liveAccess", MapsKt.mapOf(
                        new Pair("accessMode", liveAccess.accessMode),
                        new Pair("allowed", liveAccess.allowed),
                        new Pair("finalAllowed", liveAccess.finalAllowed),
                        new Pair("entitled", liveAccess.entitled),
                        new Pair("permanent", liveAccess.permanent),
                        new Pair("entitlementExpireAt", liveAccess.entitlementExpireAt),
                        new Pair("ticketExempt", liveAccess.ticketExempt),
                        new Pair("dailyFreeSec", liveAccess.dailyFreeSec),
                        new Pair("usedSec", liveAccess.usedSec),
                        new Pair("remainingSec", liveAccess.remainingSec),
                        new Pair("reason", liveAccess.reason),
                        new Pair("nextAction", liveAccess.nextAction),
                        new Pair("offer", MapsKt.mapOf(
                                new Pair("priceMinor", liveAccess.offer.priceMinor),
                                new Pair("currency", liveAccess.offer.currency),
                                new Pair("durationDays", liveAccess.offer.durationDays),
                                new Pair("durationText", liveAccess.offer.durationText)
                        ))
                )),
                new Pair("liveAccessResolved", liveAccessResolved)
        );
    }

    @Override
    public final boolean equals(Object other) {
        // Fields are compared in declaration order. Intrinsics.areEqual treats two nulls as equal,
        // so a null chat matches another null chat.
        if (this == other) return true;
        if (!(other instanceof LiveEnterSession)) return false;
        LiveEnterSession that = (LiveEnterSession) other;
        if (!Intrinsics.areEqual(roomId, that.roomId)) return false;
        if (sessionId != that.sessionId) return false;
        if (!Intrinsics.areEqual(rtcChannel, that.rtcChannel)) return false;
        if (!Intrinsics.areEqual(rtcToken, that.rtcToken)) return false;
        if (rtcUid != that.rtcUid) return false;
        if (hostUid != that.hostUid) return false;
        if (!Intrinsics.areEqual(imChannel, that.imChannel)) return false;
        if (!Intrinsics.areEqual(imAppKey, that.imAppKey)) return false;
        if (!Intrinsics.areEqual(imUserId, that.imUserId)) return false;
        if (!Intrinsics.areEqual(imToken, that.imToken)) return false;
        if (imExpireAt != that.imExpireAt) return false;
        if (!Intrinsics.areEqual(chat, that.chat)) return false;
        if (tokenExpireAt != that.tokenExpireAt) return false;
        if (onlineCount != that.onlineCount) return false;
        if (playbackSessionId != that.playbackSessionId) return false;
        if (!Intrinsics.areEqual(liveAccess, that.liveAccess)) return false;
        return liveAccessResolved == that.liveAccessResolved;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields as equals with multiplier 31, so equal sessions hash alike.
        // Long fields go through Long.hashCode. Only chat is guarded for null.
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
