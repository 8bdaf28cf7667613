/*
 * Checks, as a coroutine body, whether the coordinator is still in the given room with a usable
 * enter ticket. It returns a Triple of the session, the current generation value and the ticket.
 * It returns null when any of these holds: there is no session or ticket, the room id differs, the
 * mode is not ROOM, or the SDK reports the ticket is no longer current.
 */
package live.room;

import app.bridge.ImRoomIntentTicket;
import app.bridge.SdkRuntime;

import kotlin.Triple;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class FindRoomCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RoomCoordinator controller;
   public final String roomId;

   public FindRoomCoroutine(RoomCoordinator controller, String roomId, Continuation completion) {
      super(2, completion);
      this.controller = controller;
      this.roomId = roomId;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Unlike the other coroutine bodies here, invoke returns invokeSuspend's value, so the
      // Triple or null reaches the caller.
      return ((FindRoomCoroutine)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      return new FindRoomCoroutine(this.controller, this.roomId, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      LiveEnterSession session = this.controller.session;
      if (session != null) {
         ImRoomIntentTicket enterToken = this.controller.enterToken;
         if (enterToken != null && Intrinsics.areEqual(session.roomId, this.roomId) && this.controller.state == LiveMode.ROOM) {
            if (SdkRuntime.isTicketCurrent(enterToken)) {
               int generation = this.controller.generation.get();
               // The generation is read once at this moment, so the triple is a snapshot that can
               // fall behind later changes to the counter.
               return new Triple(session, new Integer(generation), enterToken);
            }
         }
      }

      return null;
   }
}
