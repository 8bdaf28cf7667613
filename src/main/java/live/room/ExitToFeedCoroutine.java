/*
 * Moves the room coordinator from a live room back to feed mode. It optionally marks the current
 * room closed and resets the static EventReporter counters. It clears the session, pending id,
 * streaming flag and the pager's center and pending ids. It then chooses a playback path: restore
 * the recommend nav, stop the tracker, or re-attach the tracker to pager page 1. Finally it
 * reports an exit event, re-enables scrolling and notifies the UI listeners, in that order.
 */
package live.room;

import app.bridge.SdkRuntime;
import app.feed.ContextSnapshot;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import app.live.capture.LiveContainerEventHandler;

import com.zb.live.sdk.feed.LiveFeedPager;

import app.logging.BridgeLogger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class ExitToFeedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RoomCoordinator controller;
   public final boolean restoreRoom;
   public final boolean keepPlayback;

   public ExitToFeedCoroutine(boolean restoreRoom, RoomCoordinator controller, boolean keepPlayback, Continuation completion) {
      super(2, completion);
      this.restoreRoom = restoreRoom;
      this.controller = controller;
      this.keepPlayback = keepPlayback;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ExitToFeedCoroutine coroutine = (ExitToFeedCoroutine)this.create((CoroutineScope)scope, (Continuation)completion);
      coroutine.invokeSuspend(Unit.INSTANCE);
      return Unit.INSTANCE;
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      return new ExitToFeedCoroutine(this.restoreRoom, this.controller, this.keepPlayback, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      // The room id is taken from the coordinator's room first, then from the pager's current
      // room, then "". A blank result skips markRoomClosed.
      if (this.restoreRoom) {
         FeedRoom room = this.controller.room;
         String roomId;
         if (room == null || (roomId = room.roomId) == null) {
            FeedRoom currentRoom = this.controller.pageController.currentRoom();
            if (currentRoom != null) {
               roomId = currentRoom.roomId;
            } else {
               roomId = null;
            }

            if (roomId == null) {
               roomId = "";
            }
         }

         if (!StringsKt.isBlank(roomId)) {
            this.controller.pageController.markRoomClosed(roomId);
         }
      }

      // True whenever the feed context is anything other than RECOMMEND.
      boolean restoreRecommend = this.controller.pageController.feedContext != ContextSnapshot.RECOMMEND;
      boolean effectiveKeep;
      // effectiveKeep needs both conditions. keepPlayback=true in the RECOMMEND context gives
      // true; keepPlayback=true in any other context gives false.
      if (this.keepPlayback && !restoreRecommend) {
         effectiveKeep = true;
      } else {
         effectiveKeep = false;
      }

      FeedRoom room = this.controller.room;
      String roomId;
      // The same fallback as above is repeated here only to name the room in the log line.
      if (room == null || (roomId = room.roomId) == null) {
         FeedRoom currentRoom = this.controller.pageController.currentRoom();
         if (currentRoom != null) {
            roomId = currentRoom.roomId;
         } else {
            roomId = null;
         }

         if (roomId == null) {
            roomId = "";
         }
      }

      String message = "EXIT_TO_FEED room=" + roomId + " keepPlayback=" + effectiveKeep;
      if (BridgeLogger.enabled) {
         BridgeLogger.debug("FeedAccept", message);
      }

      // Zeroes every EventReporter counter and sets lastIndex to -1, so the next room's exposure
      // and timing figures start fresh.
      EventReporter.startTime = 0L;
      EventReporter.lastRoomId = "";
      EventReporter.lastIndex = -1;
      EventReporter.exposeCount = 0L;
      EventReporter.playCount = 0L;
      EventReporter.pendingCount = 0L;
      EventReporter.watchMs = 0L;
      EventReporter.stayMs = 0L;
      EventReporter.totalMs = 0L;
      this.controller.postUiUpdate();
      this.controller.state = LiveMode.FEED;
      LiveFeedPager feedPager = this.controller.pageController.feedPager;
      // These are the same two pager fields that SyncRoomCoroutine sets and checks. Clearing them
      // before refreshPages leaves no room marked as centered or pending.
      feedPager.centerRoomId = "";
      feedPager.pendingRoomId = "";
      feedPager.refreshPages();
      this.controller.mode = RoomScreen.FEED_PREVIEW;
      // Dropping the session makes later FindRoomCoroutine and ApplyChatSessionCoroutine runs
      // return early, because both start from a null session check.
      this.controller.session = null;
      this.controller.pendingId = null;
      this.controller.streaming = false;
      // Feed mode is switched on here in every case. The branches below call it again after their
      // own tracker work.
      SdkRuntime.requireRtc().setFeedMode(true);
      // Three exclusive paths: restore the recommend nav (tracker stopped), stop the tracker, or
      // keep playback by re-attaching it.
      if (restoreRecommend) {
         this.controller.roomTracker.stop();
         this.controller.pageController.restoreRecommendNav(false);
         SdkRuntime.requireRtc().setFeedMode(true);
      } else if (!effectiveKeep) {
         this.controller.roomTracker.stop();
         SdkRuntime.requireRtc().setFeedMode(true);
      } else {
         FeedRoom keptRoom = this.controller.room;
         // Falls back to the pager's current room. If both are null, nothing is attached and the
         // tracker is left as it was.
         if (keptRoom == null) {
            keptRoom = this.controller.pageController.currentRoom();
         }

         if (keptRoom != null) {
            RoomCoordinator coordinator = this.controller;
            // Attaches to the texture of pager page 1, the same slot SyncRoomCoroutine reads as
            // the room being synced.
            coordinator.roomTracker.attach(keptRoom, coordinator.pageController.feedPager.getPageTexture(1), false);
            SdkRuntime.requireRtc().setFeedMode(true);
         }
      }

      RoomFeedController pageController = this.controller.pageController;
      FeedRoom currentRoom = pageController.currentRoom();
      String currentRoomId = null;
      if (currentRoom != null) {
         currentRoomId = currentRoom.roomId;
      }

      // Reports both the requested keepPlayback and the computed effectiveKeep and
      // restoreRecommend, so the event shows why a path was taken.
      pageController.reportFeedEvent("exit_to_feed", currentRoomId == null ? "" : currentRoomId, "",
            "keepPlayback=" + this.keepPlayback + " effectiveKeep=" + effectiveKeep + " restoreRecommend=" + restoreRecommend);
      Function1<? super Boolean, Unit> onScrollToggle = this.controller.onScrollToggle;
      if (onScrollToggle != null) {
         onScrollToggle.invoke(Boolean.FALSE);
      }

      RoomFeedController feedController = this.controller.pageController;
      // Settling and scrolling are re-enabled only after the pager reset and playback decision
      // above.
      feedController.allowSettle = true;
      feedController.feedPager.setScrollEnabled(true);
      RoomCoordinator coordinator = this.controller;
      LiveContainerEventHandler onStateChanged = coordinator.onStateChanged;
      if (onStateChanged != null) {
         // The state is built after all fields above have been reset, so listeners see the
         // post-exit values.
         onStateChanged.invoke(coordinator.buildUiState());
      }

      Function0<Unit> onRoomVisible = this.controller.onRoomVisible;
      if (onRoomVisible != null) {
         onRoomVisible.invoke();
      }

      BridgeLogger.info("LiveRoomCoord", "exitToFeed keepPlayback=" + this.keepPlayback);
      return Unit.INSTANCE;
   }
}
