/*
 * Dispatches single-argument callbacks from a live container fragment to one of twenty handlers,
 * chosen by the kind fixed at construction. Kinds 0 through 18 each have their own handler, and
 * any other value is treated as an RTC join failure. Each handler sets fragment state, emits an
 * event to the web page through the fragment's bridge, or posts work onto the fragment's view or
 * the main coroutine scope. Mode changes and RTC first frames also touch shared SdkRuntime and
 * EventReporter state. The first-frame path measures settle-to-frame latency from timestamps held
 * in EventReporter.
 */
package app.live.capture

import android.net.Uri
import android.os.SystemClock
import app.bridge.SdkRuntime
import app.feed.EventReporter
import app.feed.FeedRoom
import com.zb.live.sdk.LiveContainerFragment
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import live.room.LiveContainerSnapshot
import live.room.LiveMode

/** Single-argument callbacks of [LiveContainerFragment]; [kind] selects which one this instance handles. */
class LiveContainerEventHandler(
    val fragment: LiveContainerFragment,
    val kind: Int
) : Lambda<Any?>(1), (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> onFeedCoversVisibleChanged(o as Boolean)
        1 -> onFeedPagerDragChanged(o as Boolean)
        2 -> onRecommendLoadFailed(o as Boolean)
        3 -> onRecommendLoadingChanged(o as Boolean)
        4 -> enterFeedRoom(o as FeedRoom)
        5 -> onDragAllowedChanged(o as Boolean)
        6 -> onPanelOpenChanged(o as Boolean)
        7 -> onPagerBlockGesture(o as Boolean)
        8 -> onSwipeRequested(o as String)
        9 -> onEnterRoomModePage(o as Boolean)
        10 -> onModeChanged(o as LiveContainerSnapshot)
        11 -> onEnterFailed(o as String)
        12 -> onSecondaryLoadFailed(o as Boolean)
        13 -> onPageNavigation(o as String)
        14 -> pickImageFromGallery(o as (Uri?, String?) -> Unit)
        15 -> onJsRuntimeProbe(o as (Boolean) -> Unit)
        16 -> onPageLoadFailedChanged(o as Boolean)
        // Numeric kinds accept any Number and truncate it with toInt, so a uid passed as 5L
        // becomes 5.
        17 -> onRtcFirstFrame((o as Number).toInt())
        18 -> onRtcVideoResynced((o as Number).toInt())
        else -> onRtcJoinFailed(o as String)
    }

    /** The page's live_setFeedVisible: while it has hidden the feed, the page takes the theme colour. */
    private fun onFeedCoversVisibleChanged(visible: Boolean) {
        // The flag is the inverse of the page's value: visible=false sets feedCoversVisible to
        // true, and the surface order is then recomputed from that flag.
        fragment.feedCoversVisible = !visible
        fragment.updateVideoSurfaceOrder()
    }

    private fun onFeedPagerDragChanged(isDragging: Boolean) {
        fragment.emitFeedPagerDrag(isDragging)
    }

    private fun onRecommendLoadFailed(initial: Boolean) {
        val payload = mapOf(
            "initial" to initial,
            "reason" to "network"
        )
        // The pair is cached on the fragment before it is emitted, so the last failure stays
        // readable after the event has gone; the reason is always reported as network.
        fragment.latestRecommendLoadEvent = "live_feed_load_failed" to payload
        fragment.bridge.emitEvent("live_feed_load_failed", payload)
    }

    private fun onRecommendLoadingChanged(refreshing: Boolean) {
        fragment.bridge.emitEvent(
            "live_feed_refreshing",
            mapOf("refreshing" to refreshing)
        )
    }

    private fun enterFeedRoom(@Suppress("UNUSED_PARAMETER") feed: FeedRoom) {
        // With no coordinator nothing happens; otherwise entry goes through the coordinator's
        // current feed room on SdkRuntime.mainScope, not through the passed FeedRoom.
        fragment.roomCoordinator?.let { coord ->
            SdkRuntime.mainScope.launch {
                coord.enterCurrentFeedRoom()
            }
        }
    }

    private fun onDragAllowedChanged(allow: Boolean) {
        // The change is posted to the view's queue, so it runs after the current work; when the
        // fragment has no view, the change is dropped.
        fragment.view?.post { fragment.applyPagerDragAllowed(allow) }
    }

    private fun onPanelOpenChanged(open: Boolean) {
        // The flag is set before applyPagerGestureBlock runs so that call sees the new panel
        // state; the string is passed as its reason tag.
        fragment.h5PanelBlocksPager = open
        fragment.applyPagerGestureBlock("live_setPanelOpen")
    }

    private fun onPagerBlockGesture(allow: Boolean) {
        fragment.view?.post {
            // Only a false value requests a gesture block; true posts a runnable that does
            // nothing.
            if (!allow) {
                fragment.applyPagerGestureBlock("user_gesture")
            }
        }
    }

    private fun onSwipeRequested(direction: String) {
        fragment.view?.post { fragment.swipePagerTo(direction) }
    }

    private fun onEnterRoomModePage(enter: Boolean) {
        // Only entering is handled: the script swaps the root element's class from spa-feed-mode
        // to spa-room-mode, and no result callback is attached.
        if (enter) {
            val script = "document.documentElement.classList.add('spa-room-mode');document.documentElement.classList.remove('spa-feed-mode');"
            fragment.webView.evaluateJavascript(script, null)
        }
    }

    private fun onModeChanged(snap: LiveContainerSnapshot) {
        fragment.bridge.emitEvent(
            "live_mode_changed",
            mapOf(
                "mode" to snap.mode.name,
                "overlay" to snap.overlay.name,
                "roomId" to snap.roomId,
                "playing" to snap.playing,
                "capabilities" to snap.capabilities.toPayload(),
                "session" to snap.session?.toPayload(),
                "rtcUpgradedInPlace" to snap.rtcUpgradedInPlace,
                "errorMessage" to snap.errorMessage,
                "switchGeneration" to snap.switchGeneration,
                "feedNavContext" to snap.feedNavContext
            )
        )
        // Back in the feed, a submitted entry has ended: the page may prepare the next one.
        val entry = fragment.roomEntryPresentation.pending
        // take consumes the entry by its id; a pending entry that was never submitted stays
        // pending even in FEED mode.
        if (snap.mode == LiveMode.FEED && entry != null && entry.submitted) fragment.roomEntryPresentation.take(entry.entryId)
        // The layer order, the screen-capture state and the host callback all follow the new mode,
        // and each is applied only after the page event has been emitted.
        fragment.applyNativePagerLayerOrder(snap.mode)
        fragment.updateScreenCaptureState(inRoom = snap.mode == LiveMode.ROOM)
        SdkRuntime.containerCallback?.onModeChanged(snap.mode.name)
    }

    private fun onEnterFailed(message: String) {
        val pending = fragment.roomEntryPresentation.pending
        // Cancellation of any pending entry, using the same message, runs before live_enter_failed
        // is emitted.
        if (pending != null) {
            fragment.cancelPendingRoomEntry(pending.entryId, message)
        }
        fragment.bridge.emitEvent(
            "live_enter_failed",
            mapOf("message" to message)
        )
    }

    private fun onSecondaryLoadFailed(failed: Boolean) {
        if (failed) {
            fragment.secondaryWindowTransition?.onLoadFailed(fragment.webView)
        }
    }

    private fun onPageNavigation(route: String): Any? {
        return fragment.openHostSecondaryRoute(route)
    }

    private fun pickImageFromGallery(callback: (Uri?, String?) -> Unit) {
        fragment.pendingPickCallback = callback
        // The callback is stored first so that it is in place when the permission check leads on
        // to a pick.
        fragment.ensureMediaPermissionThenPick()
    }

    private fun onJsRuntimeProbe(ready: (Boolean) -> Unit) {
        // The script is true only when an element with id app exists and has child elements.
        // evaluateJavascript returns the JSON-encoded result, so it is compared with "true", and
        // any other string reports false.
        fragment.webView.evaluateJavascript("!!(document.getElementById('app') && document.getElementById('app').children.length)") { v ->
            ready(v == "true")
        }
    }

    private fun onPageLoadFailedChanged(failed: Boolean) {
        // Both true and false record the flag and recompute the gesture block; only true also
        // notifies the secondary transition.
        fragment.pageLoadFailed = failed
        fragment.applyPagerGestureBlock("page_load_error")
        if (failed) {
            fragment.secondaryWindowTransition?.onLoadFailed(fragment.webView)
        }
    }

    private fun onRtcFirstFrame(uid: Int) {
        // A missing RTC room id becomes the empty string, which then differs from any non-empty
        // settle id.
        val roomId = SdkRuntime.requireRtc().roomId ?: ""

        // A first frame from a room other than the one being settled comes from a warm (preloaded) stream.
        if (EventReporter.settleRoomId.length > 0 && roomId != EventReporter.settleRoomId) {
            EventReporter.log("RTC_PERF phase=first_frame seq=${EventReporter.perfSeq} room=$roomId uid=$uid note=warm_ignore settle=${EventReporter.settleRoomId} ${EventReporter.timingSummary()}")
        } else {
        val now = SystemClock.elapsedRealtime()
        // firstFrameAt is written only while it is zero or negative, so later frames keep the
        // earliest timestamp.
        if (EventReporter.firstFrameAt <= 0L) EventReporter.firstFrameAt = now
        val settleMs = EventReporter.settleToFirstFrameMs()
        // Bounds are exclusive: settleMs 299 grades OK, while 300 and 420 grade WARN(<500ms), 500
        // grades SLOW, and any negative value grades no_settle.
        val grade = when {
            settleMs < 0 -> "no_settle"
            settleMs < 300 -> "OK(<300ms)"
            settleMs < 500 -> "WARN(<500ms)"
            else -> "SLOW(>=500ms)"
        }
        EventReporter.log("RTC_FIRST_FRAME room=$roomId uid=$uid settleToFirstFrame=${settleMs}ms grade=$grade")
        // audioBeforeFrame is 1 only when an audio timestamp was set and is strictly earlier than
        // firstFrameAt.
        EventReporter.log(
            "RTC_PERF phase=first_frame seq=${EventReporter.perfSeq} room=$roomId uid=$uid grade=$grade " +
                "settleToFrame=${EventReporter.msSinceSettle(EventReporter.firstFrameAt)}ms " +
                "preloadToFrame=${EventReporter.elapsedBetween(EventReporter.preloadAt, EventReporter.firstFrameAt)}ms " +
                "joinToFrame=${EventReporter.elapsedBetween(EventReporter.joinAt, EventReporter.firstFrameAt)}ms " +
                "promoteToFrame=${EventReporter.elapsedBetween(EventReporter.promoteAt, EventReporter.firstFrameAt)}ms " +
                "audioBeforeFrame=${if (EventReporter.audioAt > 0L && EventReporter.audioAt < EventReporter.firstFrameAt) 1 else 0}"
        )
        // The METRIC line is skipped whenever settleMs is negative.
        if (settleMs >= 0) EventReporter.log("METRIC settle_to_first_frame_ms=$settleMs seq=${EventReporter.metricSeq} index=${EventReporter.feedIndex} room=$roomId grade=$grade")
        EventReporter.endPhase("first_frame")
        }

        // The steps from here run for warm-ignored frames and settled frames alike.
        fragment.feedController?.refreshForRtcFirstFrame(roomId)
        // The room video layer is synced only while the coordinator state is ROOM.
        if (fragment.roomCoordinator?.state == LiveMode.ROOM) {
            fragment.syncRoomVideoLayerForCurrentStream()
        }
        val gift = SdkRuntime.requireGift()
        // The gate change is posted to the gift component's own handler, so it runs on that
        // handler's thread and not inline.
        gift.handler.post { gift.gateFrameReadyEvents(true) }
        fragment.bridge.emitEvent(
            "rtc_first_frame",
            mapOf("uid" to uid, "roomId" to (SdkRuntime.requireRtc().roomId ?: ""))
        )
    }

    private fun onRtcVideoResynced(uid: Int) {
        // As in the other RTC events, roomId falls back to the empty string when the RTC runtime
        // reports none.
        fragment.bridge.emitEvent(
            "rtc_video_resynced",
            mapOf("uid" to uid, "roomId" to (SdkRuntime.requireRtc().roomId ?: ""))
        )
    }

    private fun onRtcJoinFailed(message: String) {
        fragment.bridge.emitEvent(
            "rtc_join_failed",
            mapOf("message" to message, "roomId" to (SdkRuntime.requireRtc().roomId ?: ""))
        )
    }
}
