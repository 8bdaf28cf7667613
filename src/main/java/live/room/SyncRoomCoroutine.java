/*
 * Keeps the feed pager's center and pending room ids in step with one room request, as a coroutine
 * body. With keepPlayback set, it requires ROOM mode on the same room and writes the room and
 * request ids into the pager. Otherwise it clears them, but only if they still hold exactly this
 * pair. Pages are refreshed only when pager page 1 shows the room.
 */
package live.room;

import kotlin.ResultKt;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;

import com.zb.live.sdk.feed.LiveFeedPager;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class SyncRoomCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RoomCoordinator controller;
   public final String roomId;
   public final String requestId;
   public final boolean keepPlayback;

   public SyncRoomCoroutine(boolean keepPlayback, RoomCoordinator controller, String roomId, String requestId, Continuation completion) {
      super(2, completion);
      this.keepPlayback = keepPlayback;
      this.controller = controller;
      this.roomId = roomId;
      this.requestId = requestId;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SyncRoomCoroutine)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      return new SyncRoomCoroutine(this.keepPlayback, this.controller, roomId, requestId, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      Unit unit = Unit.INSTANCE;
      ResultKt.throwOnFailure(result);
      // With keepPlayback, a FEED state or a different room in the UI state makes the whole sync a
      // no-op.
      if (this.keepPlayback && (this.controller.state != LiveMode.ROOM || !Intrinsics.areEqual(this.controller.buildUiState().roomId, this.roomId))) {
         return unit;
      }

      RoomFeedController pageController = this.controller.pageController;
      LiveFeedPager feedPager = pageController.feedPager;
      // A blank room id or request id leaves the pager untouched.
      if (!StringsKt.isBlank(roomId) && !StringsKt.isBlank(requestId)) {
         FeedRoom pageRoom = feedPager.getRoomAt(1);
         // Only page index 1 is checked. If another room or no room is there, nothing changes.
         if (Intrinsics.areEqual(pageRoom != null ? pageRoom.roomId : null, roomId)) {
            if (keepPlayback) {
               feedPager.centerRoomId = roomId;
               feedPager.pendingRoomId = requestId;
            } else {
               // Both ids must still match before clearing. For example, if the pager holds
               // request "q2" while this run carries "q1", it returns without clearing, so the
               // newer request is not erased.
               if (!Intrinsics.areEqual(feedPager.centerRoomId, roomId) || !Intrinsics.areEqual(feedPager.pendingRoomId, requestId)) {
                  return unit;
               }

               feedPager.centerRoomId = "";
               feedPager.pendingRoomId = "";
            }

            feedPager.refreshPages();
         }
      }

      return unit;
   }
}
