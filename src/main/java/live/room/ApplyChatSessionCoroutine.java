/*
 * Applies a chat-session update from a JSON payload to the room coordinator's current enter
 * session, as a coroutine body. It first checks that the coordinator is still in ROOM mode on the
 * payload's room and generation, and that the payload's account matches the SDK's current session.
 * It then parses the chat state and the two numeric session ids. When either id differs from the
 * stored one, it swaps in a copy of the session carrying the new IM fields. invoke runs the body
 * once and returns Unit, so any exception thrown here reaches the caller.
 */
package live.room;

import app.bridge.SdkRuntime;
import kotlin.ResultKt;
import app.codec.PresetFeedParser;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class ApplyChatSessionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RoomCoordinator controller;
   public final JSONObject payload;

   public ApplyChatSessionCoroutine(RoomCoordinator controller, JSONObject payload, Continuation completion) {
      super(2, completion);
      this.controller = controller;
      this.payload = payload;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ApplyChatSessionCoroutine coroutine = (ApplyChatSessionCoroutine)this.create((CoroutineScope)scope, (Continuation)completion);
      coroutine.invokeSuspend(Unit.INSTANCE);
      return Unit.INSTANCE;
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      return new ApplyChatSessionCoroutine(this.controller, this.payload, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      Unit unit = Unit.INSTANCE;
      ResultKt.throwOnFailure(result);
      LiveEnterSession session = this.controller.session;
      if (session != null) {
         // A wrong mode or a different room id falls through to the "room changed" throw below
         // rather than returning quietly.
         if (this.controller.state == LiveMode.ROOM && Intrinsics.areEqual(session.roomId, this.payload.optString("roomId"))) {
            RoomCoordinator coordinator = this.controller;
            // This generation check uses the coordinator's own counter. A stale payload therefore
            // fails the same way as a room mismatch.
            if (coordinator.isCurrentGeneration(coordinator.generation.get(), coordinator.room.roomId)) {
               String accountId = this.payload.optString("accountId");
               // The payload's accountId must equal the accountSessionId in the SDK's current auth
               // payload. Any difference, including one side being empty, aborts with "account
               // changed".
               if (!Intrinsics.areEqual(accountId, SdkRuntime.requireAuth().buildSessionPayload().optString("accountSessionId"))) {
                  throw new IllegalArgumentException("account changed");
               }

               // A null chat state ends the update with the session left unchanged and no error.
               RoomChatState chatState = PresetFeedParser.parse(this.payload.optJSONObject("chat"));
               if (chatState == null) {
                  return unit;
               }

               String sessionIdText = this.payload.optString("sessionId");
               Intrinsics.checkNotNullExpressionValue(sessionIdText, "optString(...)");
               // toLongOrNull yields null for text that is not a number. For example, a missing
               // key gives "" from optString, and "" or "12a" both throw here.
               Long parsedSessionId = StringsKt.toLongOrNull(sessionIdText);
               if (parsedSessionId == null) {
                  throw new IllegalStateException("invalid chat session");
               }

               long sessionId = parsedSessionId;
               String playbackSessionIdText = this.payload.optString("playbackSessionId");
               Intrinsics.checkNotNullExpressionValue(playbackSessionIdText, "optString(...)");
               Long parsedPlaybackSessionId = StringsKt.toLongOrNull(playbackSessionIdText);
               if (parsedPlaybackSessionId == null) {
                  throw new IllegalStateException("invalid playback session");
               }

               long playbackSessionId = parsedPlaybackSessionId;
               // Both ids must be strictly positive. A payload with sessionId "0" parses to 0 and
               // still fails here.
               if (sessionId <= 0L || playbackSessionId <= 0L) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               // If both ids match the stored session, nothing is rebuilt. This makes a repeated
               // payload a no-op.
               if (session.sessionId == sessionId && session.playbackSessionId == playbackSessionId) {
                  return unit;
               }

               RoomCoordinator target = this.controller;
               String imChannel = this.payload.optString("imChannel");
               String imAppKey = this.payload.optString("imAppKey");
               String imUserId = this.payload.optString("imUserId");
               String imToken = this.payload.optString("imToken");
               // optLong gives 0 when imExpireAt is absent or not numeric, so the copied session
               // may carry a zero expiry.
               long imExpireAt = this.payload.optLong("imExpireAt");
               Intrinsics.checkNotNull(imChannel);
               Intrinsics.checkNotNull(imAppKey);
               Intrinsics.checkNotNull(imUserId);
               Intrinsics.checkNotNull(imToken);
               // the mask selects which fields are kept from the current session
               target.session = LiveEnterSession.copy(session, sessionId, imChannel, imAppKey, imUserId, imToken, imExpireAt, chatState, playbackSessionId, 110653);
               return unit;
            }
         }

         // Reached only when a session exists but the mode, room or generation check failed.
         throw new IllegalArgumentException("room changed");
      }

      // With no session at all, the payload is ignored without error.
      return unit;
   }
}
