/*
 * Accepts a viewer IM credentials payload only while it still matches the current login, account,
 * room session and entry ticket. On acceptance it installs a rebuilt session carrying the
 * payload's IM chatroom, user, token and expiry, plus a new chat state. It issues a fresh ticket
 * and returns the session, the current generation and that ticket as a Triple. Each failed check
 * throws with a message naming the stage that failed. Unlike the other lambdas, invoke returns the
 * body's result.
 */
package live.room;

import kotlin.ResultKt;

import app.bridge.ImRoomIntentTicket;

import app.bridge.SdkRuntime;

import org.json.JSONObject;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class ViewerImCredentialsLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public ViewerImCredentialsLambda(long sessionId, JSONObject payload, RoomCoordinator coordinator, Continuation completion) {
        super(2, completion);
        this.sessionId = sessionId;
        this.payload = payload;
        this.coordinator = coordinator;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((ViewerImCredentialsLambda) create(coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        long sessionId = this.sessionId;
        JSONObject payload = this.payload;
        RoomCoordinator coordinator = this.coordinator;
        return new ViewerImCredentialsLambda(sessionId, payload, coordinator, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        try {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure($result);
            long epoch = this.sessionId;
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // The captured sessionId must equal the auth loginGeneration. The payload's accountId
            // must equal the auth payload's accountSessionId. Otherwise "account changed" is
            // thrown.
            if (epoch == SdkRuntime.requireAuth().loginGeneration && Intrinsics.areEqual(this.payload.optString("accountId"), SdkRuntime.requireAuth().buildSessionPayload().optString("accountSessionId"))) {
                LiveEnterSession session = this.coordinator.session;
                if (session != null) {
                    // Every check from here through the ticket and id comparisons must pass, or
                    // "chat session changed" is thrown.
                    if (this.coordinator.state == LiveMode.ROOM) {
                        RoomCoordinator coordinator = this.coordinator;
                        if (coordinator.isCurrentGeneration(coordinator.generation.get(), coordinator.room.roomId)) {
                            ImRoomIntentTicket enterToken = this.coordinator.enterToken;
                            // Ids are compared as strings. A sessionId of 42 matches only "42" in
                            // the payload, and the same holds for playbackSessionId.
                            if (enterToken != null && SdkRuntime.isTicketCurrent(enterToken) && Intrinsics.areEqual(session.roomId, this.payload.optString("roomId")) && Intrinsics.areEqual(String.valueOf(session.sessionId), this.payload.optString("sessionId")) && Intrinsics.areEqual(String.valueOf(session.playbackSessionId), this.payload.optString("playbackSessionId"))) {
                                // A missing "im" object throws JSONException, which reaches the
                                // caller unchanged through the catch block.
                                JSONObject im = this.payload.getJSONObject("im");
                                String userId = im.optString("user_id");
                                Intrinsics.checkNotNullExpressionValue(userId, "optString(...)");
                                // A blank user_id, token or chatroom_id falls through to
                                // "incomplete viewer IM credentials".
                                if (!StringsKt.isBlank(userId)) {
                                    String token = im.optString("token");
                                    Intrinsics.checkNotNullExpressionValue(token, "optString(...)");
                                    if (!StringsKt.isBlank(token)) {
                                        String chatroomId = im.optString("chatroom_id");
                                        Intrinsics.checkNotNullExpressionValue(chatroomId, "optString(...)");
                                        if (!StringsKt.isBlank(chatroomId)) {
                                            // Mask keeps sessionId, imAppKey and playbackSessionId of the current session.
                                            LiveEnterSession updatedSession = LiveEnterSession.copy(session, 0L, im.getString("chatroom_id"), null, im.getString("user_id"), im.getString("token"), im.getLong("expire_at"), new RoomChatState("live", "ready", true, "", "", "", 2000L), 0L, 127167);
                                            ImRoomIntentTicket ticket = SdkRuntime.createTicket(session.roomId);
                                            // Ticket and session are both replaced before
                                            // returning. A later payload must then match the new
                                            // ticket and session to pass these checks.
                                            this.coordinator.enterToken = ticket;
                                            this.coordinator.session = updatedSession;
                                            return new Triple(updatedSession, new Integer(this.coordinator.generation.get()), ticket);
                                        }
                                    }
                                }
                                throw new IllegalArgumentException("incomplete viewer IM credentials");
                            }
                        }
                    }
                    throw new IllegalArgumentException("chat session changed");
                }
                throw new IllegalStateException("room session missing");
            }
            throw new IllegalArgumentException("account changed");
        } catch (Throwable e) {
            // Every Throwable, checked or not, is rethrown unchanged.
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause. The
        // declared return value is never produced.
        throw (T) thrown;
    }

    public final RoomCoordinator coordinator;

    /**
     * Compared with the auth loginGeneration in the first check.
     */
    public final long sessionId;

    public final JSONObject payload;
}
