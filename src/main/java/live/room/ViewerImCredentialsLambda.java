package live.room;

import Y3.X4_2;

import app.bridge.ImRoomIntentTicket;

import app.bridge.SdkRuntime;

import org.json.JSONObject;

/**
 * Applies viewer IM credentials from a payload to the current room session. It first checks that
 * the account, session, mode, generation, ticket and ids still match the request. It returns the
 * new session, the generation and the new ticket together.
 */
public final class ViewerImCredentialsLambda extends T6.h_2 implements a7.p_2 {
    public ViewerImCredentialsLambda(long sessionId, JSONObject payload, RoomCoordinator coordinator, R6.d_2 completion) {
        super(2, completion);
        this.sessionId = sessionId;
        this.payload = payload;
        this.coordinator = coordinator;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        l7.y_2 coroutineScope = (l7.y_2) scope;
        return ((ViewerImCredentialsLambda) j((R6.d_2) completion, coroutineScope)).m(N6.k.a);
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        long sessionId = this.sessionId;
        JSONObject payload = this.payload;
        RoomCoordinator coordinator = this.coordinator;
        return new ViewerImCredentialsLambda(sessionId, payload, coordinator, completion);
    }

    @Override
    public final Object m(Object $result) {
        try {
            S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
            X4_2.b($result);
            long epoch = this.sessionId;
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // Compares the payload's accountId with the auth account's accountSessionId.
            if (epoch == SdkRuntime.requireAuth().sessionEpoch && b7.h_2.a(this.payload.optString("accountId"), SdkRuntime.requireAuth().accountJson().optString("accountSessionId"))) {
                LiveEnterSession session = this.coordinator.session;
                if (session != null) {
                    if (this.coordinator.mode == LiveMode.ROOM) {
                        RoomCoordinator coordinator = this.coordinator;
                        if (coordinator.isCurrentGeneration(coordinator.generation.get(), session.roomId)) {
                            ImRoomIntentTicket enterToken = this.coordinator.enterToken;
                            // Ids are compared as decimal strings, so a sessionId of 42 matches a
                            // payload value of "42".
                            if (enterToken != null && SdkRuntime.isTicketCurrent(enterToken) && b7.h_2.a(session.roomId, this.payload.optString("roomId")) && b7.h_2.a(String.valueOf(session.sessionId), this.payload.optString("sessionId")) && b7.h_2.a(String.valueOf(session.playbackSessionId), this.payload.optString("playbackSessionId"))) {
                                JSONObject im = this.payload.getJSONObject("im");
                                String userId = im.optString("user_id");
                                b7.h_2.e(userId, "optString(...)");
                                if (!k7.e_2.w(userId)) {
                                    String token = im.optString("token");
                                    b7.h_2.e(token, "optString(...)");
                                    if (!k7.e_2.w(token)) {
                                        String chatroomId = im.optString("chatroom_id");
                                        b7.h_2.e(chatroomId, "optString(...)");
                                        if (!k7.e_2.w(chatroomId)) {
                                            // Mask keeps sessionId, imAppKey and playbackSessionId of the current session.
                                            LiveEnterSession updatedSession = LiveEnterSession.copy(session, 0L, im.getString("chatroom_id"), null, im.getString("user_id"), im.getString("token"), im.getLong("expire_at"), new RoomChatState("live", "ready", true, "", "", "", 2000L), 0L, 127167);
                                            // Ticket and session are replaced together, so the
                                            // returned ticket is the one now stored on the
                                            // coordinator.
                                            ImRoomIntentTicket ticket = SdkRuntime.createTicket(session.roomId);
                                            this.coordinator.enterToken = ticket;
                                            this.coordinator.session = updatedSession;
                                            return new N6.h_2(updatedSession, new Integer(this.coordinator.generation.get()), ticket);
                                        }
                                    }
                                }
                                // Reached when user_id, token or chatroom_id fails the check.
                                // expire_at is read with getLong, so a missing value throws
                                // JSONException instead.
                                throw new IllegalArgumentException("incomplete viewer IM credentials");
                            }
                        }
                    }
                    // Reached on any mode, generation, ticket or id mismatch.
                    throw new IllegalArgumentException("chat session changed");
                }
                throw new IllegalStateException("room session missing");
            }
            throw new IllegalArgumentException("account changed");
        } catch (Throwable e) {
            // Every failure, including checked JSON errors, reaches the caller as the same
            // exception object.
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final RoomCoordinator coordinator;

    public final long sessionId;

    public final JSONObject payload;
}
