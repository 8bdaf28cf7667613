/*
 * Keeps the feed pager's room list and the current index in step, and turns each settle on a page
 * into player and RTC work: binding the current page texture, promoting or previewing the stream,
 * warming and preloading neighbours, prefetching covers and toggling covers. Rooms are loaded page
 * by page through PageRequest, and every answer is checked against requestToken and feedContext,
 * so an answer for a replaced pool is dropped. applyRoomPool swaps in another pool and keeps the
 * recommend list in backupRooms, which restoreRecommendNav later puts back. Background jobs are
 * voided by the settleCount and idleCount generations. Several entry points repost themselves to
 * the main looper before they touch state, and access mode plus per-room promotion decide whether
 * RTC gets a room locked.
 */
package app.feed

import android.os.Looper
import android.os.SystemClock
import android.view.View
import app.bridge.SdkRuntime
import app.live.capture.FeedReportListener
import com.zb.live.sdk.feed.LiveFeedPager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.logging.BridgeLogger as LiveLog
import live.room.LiveMode as PlaybackMode
import live.player.LivePlayerController
import live.room.LiveAccessState
import live.rtc.AuthMethod
import live.rtc.ControllerAction
import app.bridge.SdkRuntime as LiveSdk
import settle.StreamSettler

/**
 * streamSettler is built on playerManager, so both reach the same player controller for the life
 * of this object.
 */
class RoomFeedController(
    @JvmField val feedPager: LiveFeedPager,
    val playerManager: LivePlayerController,
) {

    /**
     * Set only by setAccessMode, together with accessMode; isPreviewAllowed reads all three access
     * fields.
     */
    var accessUnlocked = false
    /**
     * Called once per full settle in executeSetCurrentIndex, after the settle event is reported.
     * The same-index path does not call it.
     */
    var settleListener: ((FeedRoom, Int) -> Unit)? = null
    var secondListener: ((FeedRoom, Int) -> Unit)? = null
    @JvmField var previewChangeListener: ((FeedRoom) -> Unit)? = null
    /**
     * Heard only when the container is in ROOM mode, right after settleListener.
     */
    var nativeSettleListener: ((FeedRoom, Int) -> Unit)? = null
    /**
     * Where a default is needed, a null provider or a null answer counts as FEED. Checks written
     * as "== ROOM" treat null as not ROOM.
     */
    var containerModeProvider: (() -> PlaybackMode?)? = null
    var poolChangeListener: ((Boolean) -> Unit)? = null
    /**
     * Receives every value that setCoversVisible hands to the pager's keep-covers flag, after the
     * thread hop.
     */
    var coverVisibilityListener: ((Boolean) -> Unit)? = null
    var roomListener: (() -> Unit)? = null
    /**
     * Receives the rooms just added, the new total, hasMore and page. It is not called when
     * appendRooms adds nothing.
     */
    var loadMoreListener: ((List<FeedRoom>, Int, Boolean, Int) -> Unit)? = null
    /**
     * Hears true when loadRecommend starts. It hears false when that answer arrives, or when
     * cancelPendingJobs clears a visible indicator.
     */
    @JvmField var loadingListener: ((Boolean) -> Unit)? = null

    /**
     * Records whether the loading listener was last told true, so cancelPendingJobs sends false
     * only once.
     */
    @Volatile
    var loadingVisible = false
    /**
     * Rebind check launched by a settle or by ensurePreview when the stream is not alive yet. Each
     * new settle, purchased jump or close of the current room cancels it.
     */
    var previewJob: Job? = null

    /**
     * Result of the last full settle. isRoomAlive reads it, onFirstFrame may flip alive to true,
     * and a purchased jump or a close of the current room clears it.
     */
    @Volatile
    @JvmField var roomFlags: RoomFlags? = null
    /**
     * Job of loadRecommend's request; cancelPendingJobs cancels it.
     */
    var poolJob: Job? = null
    /**
     * Delayed neighbour preload from scheduleIdlePreload.
     */
    var settleJob: Job? = null
    /**
     * Cover prefetch started by the last settle.
     */
    var preloadJob: Job? = null
    /**
     * Generation counter bumped by cancelSettleJob. An idle preload that wakes to a different
     * value gives up, so a cancel still wins after the delay has already ended.
     */
    var settleCount = 0
    /**
     * Warm-up job from schedulePreview.
     */
    var idleJob: Job? = null
    /**
     * Generation counter for idleJob, bumped by cancelIdleJob.
     */
    var idleCount = 0
    /**
     * When true, scheduleIdlePreload only cancels the pending preload and starts nothing.
     */
    var neighborPreloadDisabled = false
    /**
     * Number of the last page applied for the current context; the next request asks for page + 1.
     */
    var page = 0
    /**
     * resolveRoom joins this job before it requests pages, so rooms it is about to append are seen
     * first.
     */
    var loadMoreJob: Job? = null

    /**
     * True while a page request is in flight, so maybeLoadMore does not start a second one. It is
     * cleared by the answer of the current token or by cancelPendingJobs.
     */
    @Volatile
    var loadingMore = false
    /**
     * Copy of the recommend list taken by applyRoomPool. markRoomClosed keeps its live flags in
     * step, and restoreRecommendNav consumes it.
     */
    var backupRooms: List<FeedRoom>? = null
    /**
     * Until the first setAccessMode call, isPreviewAllowed is true whatever accessMode holds.
     */
    var accessModeSet = false

    val streamSettler = StreamSettler(playerManager)
    /**
     * The controller's copy of the pager list. appendRooms never adds an id that is already
     * present, and index-based methods check bounds against this list.
     */
    val rooms = ArrayList<FeedRoom>()
    /**
     * -1 means nothing is settled. applyRoomPool and restoreRecommendNav set -1 just before a
     * forced settle, so that settle sees an index change.
     */
    @JvmField var currentIndex = -1
    /**
     * While this is false, executeSetCurrentIndex ignores calls unless force is passed.
     */
    @JvmField var allowSettle = true
    /**
     * Server cursor for the next page; it is reset to empty whenever the recommend context is
     * applied.
     */
    var pageCursor = ""
    var hasMore = true
    /**
     * cancelPendingJobs bumps this value. Each page request records the value it started with, and
     * isCurrentRequest drops answers whose token no longer matches.
     */
    val requestToken = AtomicInteger(0)

    /**
     * Names the feed the rooms list belongs to; isCurrentRequest also compares it.
     */
    @Volatile
    @JvmField var feedContext = FeedContext.RECOMMEND
    /**
     * Index saved with backupRooms, or -1 when no backup is held.
     */
    var backupIndex = -1
    /**
     * Per-room entries, removed on a purchased-ticket jump to that room or on its close.
     */
    val roomStates = LinkedHashMap<String, Any>()
    /**
     * Holds only "paid" or "free" after setAccessMode, which stores any other string as "free".
     */
    var accessMode = "paid"
    /**
     * Maps a room id to its promoted flag, and a room counts as promoted only when its entry is
     * true. Entering preview mode clears the map. Under preview, a settle that changes the index
     * drops that room's entry.
     */
    @JvmField val promotedRooms = LinkedHashMap<String, Boolean>()

    /**
     * In the purchased-ticket context and ROOM mode, a jump of more than one page (for example
     * from 2 to 5) drops the target room's promotion and state and resets the player, so the room
     * starts fresh playback. Every other change only shows the pager, aligns the index and raises
     * covers.
     */
    fun onFeedIndexChanged(index: Int, context: FeedContext) {
        val inRoom = containerModeProvider?.invoke() == PlaybackMode.ROOM
        val previous = currentIndex
        if (context == FeedContext.PURCHASED_TICKET && inRoom && previous >= 0 && index >= 0 &&
            abs(index.toLong() - previous) > 1L
        ) {
            cancelSettleJob()
            previewJob?.cancel()
            previewJob = null
            roomFlags = null
            promotedRooms.remove(rooms[index].roomId)
            roomStates.remove(rooms[index].roomId)
            LiveLog.i(
                "LiveFeed",
                "purchased_jump_fresh_playback from=$currentIndex to=$index room=${rooms[index].roomId}",
            )
            playerManager.reset()
        }
        // Covers are raised after every index change here; a later settle or first frame decides
        // when they come down.
        showPager()
        setCurrentIndex(index)
        setCoversVisible(true)
    }

    /**
     * Drops incoming rooms whose id is already in rooms and appends the rest to both lists. When
     * nothing new remains it returns before any pager update, listener call or log.
     */
    fun appendRooms(incoming: List<FeedRoom>) {
        val existing = rooms.asSequence().map { it.roomId }.toSet()
        val added = incoming.filter { it.roomId !in existing }
        if (added.isEmpty()) {
            return
        }
        rooms.addAll(added)
        val pager = feedPager
        if (added.isNotEmpty()) {
            // The pager gets a new list made of the old one plus the added rooms. It is then told
            // that its pages changed from the page after its current index, and it rebinds.
            pager.rooms = pager.rooms + added
            pager.notifyPagesChanged(2, pager.currentIndex + 1)
            pager.bindPages()
        }
        // Time since FeedTrace.startedAt, or -1 when no start time is recorded (zero or negative).
        val elapsed = if (FeedTrace.startedAt <= 0L) -1L else SystemClock.elapsedRealtime() - FeedTrace.startedAt
        val line = "POOL_LOAD_MORE ctx=${feedContext.label()} page=$page added=${added.size} " +
            "total=${rooms.size} hasMore=$hasMore dt=${elapsed}ms"
        if (LiveLog.debugEnabled) {
            LiveLog.d("FeedAccept", line)
        }
        loadMoreListener?.invoke(added, rooms.size, hasMore, page)
        LiveLog.i(
            "LiveFeed",
            "append ctx=$feedContext count=${added.size} total=${rooms.size} hasMore=$hasMore",
        )
    }

    /**
     * An answer applies only if no cancelPendingJobs ran after the request took its token, and the
     * feed context is still the one it asked for.
     */
    fun isCurrentRequest(token: Int, context: FeedContext): Boolean {
        return token == requestToken.get() && context == feedContext
    }

    fun roomIds(): List<String> = rooms.map { it.roomId }

    /**
     * Queues block on the pager's view handler, so it runs on the main thread after the messages
     * already queued.
     */
    fun postOnPager(block: () -> Unit) {
        val pager = feedPager
        pager.post { block() }
    }

    /** Preloads the live neighbours of [index] once the pager has been idle for the configured delay. */
    fun scheduleIdlePreload(index: Int) {
        // Cancelling first bumps settleCount, so any earlier idle preload is void even when
        // nothing new is scheduled.
        cancelSettleJob()
        if (!neighborPreloadDisabled) {
            // Only live neighbours are preloaded. The previous room goes to page texture slot 0
            // and the next room to slot 2, while slot 1 is the current page used by settle and
            // ensurePreview.
            val targets = buildList {
                rooms.getOrNull(index - 1)?.takeIf { it.isLive() }?.let { add(Triple(it, 0, "idle_prev")) }
                rooms.getOrNull(index + 1)?.takeIf { it.isLive() }?.let { add(Triple(it, 2, "idle_next")) }
            }
            if (targets.isNotEmpty()) {
                val generation = settleCount
                // This throws when the SDK has no config, so it must not run before SDK
                // initialisation.
                val config = LiveSdk.config ?: throw IllegalStateException("LiveSDK is not initialized")
                // A negative configured delay is treated as zero.
                val delayMs = config.feedPagerIdlePreloadMs.coerceAtLeast(0L)
                settleJob = LiveSdk.scope.launch {
                    delay(delayMs)
                    // After the delay, a newer cancel or a different current index skips the
                    // preload. For example, generation 4 was captured but settleCount is now 5.
                    if (generation != settleCount || index != currentIndex) {
                        return@launch
                    }
                    for ((room, slot, reason) in targets) {
                        LivePlayerController.preloadNext(room, feedPager.getPageTexture(slot), reason)
                    }
                }
            }
        }
    }

    /**
     * Off the main looper it reposts itself to the pager and returns, so access state only changes
     * on the main thread.
     */
    fun setAccessMode(mode: String, unlocked: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            feedPager.post { setAccessMode(mode, unlocked) }
            return
        }
        // Preview state before the change, kept to detect a switch into preview.
        val wasPreview = isPreviewAllowed()
        accessModeSet = true
        accessMode = if (mode != "paid") "free" else "paid"
        accessUnlocked = unlocked
        val preview = isPreviewAllowed()
        // Switching into preview wipes every promotion, so each room is locked again until it is
        // promoted.
        if (preview && !wasPreview) {
            promotedRooms.clear()
        }
        // The current room's RTC gate is locked when preview applies and the room is not promoted.
        // For example, mode "paid" with unlocked false and no promotion gives locked = true.
        currentRoom()?.let { room ->
            val roomId = room.roomId
            val promoted = promotedRooms[roomId] == true
            LiveSdk.rtc().setAccessMode(roomId, preview && !promoted)
        }
        // Pages are rebound and refreshed even when there is no current room, so their overlays
        // follow the new mode.
        feedPager.bindPages()
        feedPager.refreshPages()
    }

    /**
     * Off the main looper it relaunches itself on LiveSdk.scope and returns; the relaunched call
     * checks the looper again.
     */
    fun setCoversVisible(visible: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LiveSdk.scope.launch { setCoversVisible(visible) }
            return
        }
        feedPager.setKeepCoversVisible(visible)
        coverVisibilityListener?.invoke(visible)
    }

    /**
     * Blank ids are ignored before any thread hop.
     */
    fun setRoomPromoted(roomId: String, promoted: Boolean) {
        if (roomId.isBlank()) {
            return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            feedPager.post { setRoomPromoted(roomId, promoted) }
            return
        }
        promotedRooms[roomId] = promoted
        feedPager.bindPages()
    }

    /**
     * Settles the pager on index, and does nothing unless settling is allowed or forced and index
     * lies inside rooms. Repeating the current index without force only refreshes warm-up,
     * preview, covers, neighbour preload and paging. Any other call cancels pending settle and
     * preview work, moves the index, and picks how the room's stream reaches texture slot 1. It
     * then records RoomFlags, sets the RTC access gate, toggles covers, reports, notifies
     * listeners, and schedules preload, cover prefetch and load more.
     */
    fun executeSetCurrentIndex(
        index: Int,
        room: FeedRoom,
        force: Boolean = false,
        videoMode: PlaybackMode? = null,
    ) {
        if ((allowSettle || force) && index >= 0 && index < rooms.size) {
            disablePullRefresh()
            // A given videoMode overrides the container's mode for how the stream is started.
            // containerMode always comes from the provider and decides warm-up, preview
            // re-ensuring and the native settle.
            val mode = videoMode ?: (containerModeProvider?.invoke() ?: PlaybackMode.FEED)
            val containerMode = containerModeProvider?.invoke() ?: PlaybackMode.FEED
            val previous = currentIndex
            if (index == previous && !force) {
                schedulePreview(index, room, containerMode)
                // On the same index, the preview is re-ensured only outside ROOM mode and while
                // RTC preview is not paused.
                if (containerMode != PlaybackMode.ROOM && !LiveSdk.rtc().previewPaused) {
                    ensurePreview(room)
                }
                val ready = LivePlayerController.isRoomActiveOrPreloaded(room.roomId)
                setCoversVisible(!ready)
                if (ready) {
                    FeedTrace.markReady(room.roomId, "same_index_ready")
                }
                scheduleIdlePreload(index)
                maybeLoadMore(index)
                feedPager.bindPages()
                return
            }
            // Under preview access, a room reached through a real index change loses its promotion
            // and has to be promoted again.
            if (index != previous && isPreviewAllowed()) {
                promotedRooms.remove(room.roomId)
            }
            cancelSettleJob()
            previewJob?.cancel()
            previewJob = null
            setCurrentIndex(index)
            schedulePreview(index, room, containerMode)
            // With preview paused in FEED mode, the index moves but no stream work happens and
            // covers stay up.
            if (mode == PlaybackMode.FEED && LiveSdk.rtc().previewPaused) {
                currentIndex = index
                setCoversVisible(true)
                LiveLog.i("LiveFeed", "settle skipped preview_paused room=${room.roomId} index=$index")
                return
            }
            // Current page's texture; it can be null, and only the fresh-preview path checks for
            // that.
            val texture = feedPager.getPageTexture(1)
            val settler = streamSettler
            val flags: RoomFlags
            // A room that is not live gets flags with neither promoted nor alive, and no stream
            // work.
            if (!room.isLive()) {
                flags = RoomFlags(room.roomId, false, false, LiveSdk.rtc().primary ?: "")
            } else {
                // When promote returns true, the player took this room as promoted, and its
                // surface is bound at once if a texture exists.
                val promoted = settler.player.promote(room)
                if (promoted && texture != null) {
                    LivePlayerController.bindSurface(room, texture)
                }
                // Not active or preloaded yet. A ready room gets the surface. A preloaded,
                // audio-awaiting or warming room gets the surface bound so frames appear when they
                // come. Any other room starts a new preview.
                if (!LivePlayerController.isRoomActiveOrPreloaded(room.roomId)) {
                    // The reason only labels the waiting trace.
                    val reason = if (promoted) {
                        "settle_promote_pending"
                    } else if (mode == PlaybackMode.ROOM) {
                        "room_settle"
                    } else {
                        "settle"
                    }
                    val player = settler.player
                    val roomId = room.roomId
                    if (room.isLive()) {
                        if (LivePlayerController.isRoomReady(room)) {
                            LivePlayerController.bindSurface(room, texture)
                            if (!LivePlayerController.isPlaying(roomId)) {
                                LivePlayerController.isRoomActiveOrPreloaded(roomId)
                            }
                        } else {
                            val waitDual = LivePlayerController.isPreloaded(roomId) ||
                                LiveSdk.rtc().isRoomAwaitingAudio(roomId) ||
                                LiveSdk.rtc().isWarming(roomId)
                            FeedTrace.markWaiting(roomId, if (waitDual) "settle_wait_dual" else reason)
                            if (waitDual) {
                                LivePlayerController.bindSurface(room, texture)
                            } else if (texture != null) {
                                player.playPreview(room, texture, false)
                            }
                        }
                    }
                }
                // A stream that already plays without a promotion is bound again to this page's
                // texture.
                if (LivePlayerController.isPlaying(room.roomId) && !promoted) {
                    LivePlayerController.bindSurface(room, texture)
                }
                val primary = LiveSdk.rtc().primary ?: ""
                // streamReady is true when the room plays or is active or preloaded, and it
                // becomes flags.alive.
                val streamReady = LivePlayerController.isPlaying(room.roomId) ||
                    LivePlayerController.isRoomActiveOrPreloaded(room.roomId)
                // joinPending is true when RTC's primary is this room with no stream yet, while
                // RTC is joined or the player already holds this room; it is only logged.
                val joinPending = primary == room.roomId && !streamReady &&
                    (LiveSdk.rtc().joined || settler.player.activeRoomId == room.roomId)
                val secondary = LiveSdk.rtc().secondary()
                FeedTrace.event(
                    "stream_settler",
                    null,
                    0,
                    room.roomId,
                    primary,
                    secondary ?: "",
                    streamReady,
                    streamReady,
                    "promoted=$promoted mode=$mode joinPending=$joinPending soft=1",
                )
                flags = RoomFlags(room.roomId, promoted, streamReady, primary)
            }
            // The lock is decided by promotedRooms, which may have been cleared above, not by
            // flags.promoted.
            val locked = isPreviewAllowed() && promotedRooms[room.roomId] != true
            LiveSdk.rtc().setAccessMode(room.roomId, locked)
            roomFlags = flags
            // When the stream is not alive but is promoted, preloaded or awaiting audio, a job
            // rebinds the surface, provided this room is still current and still not alive when
            // the job runs.
            if (!flags.alive && (flags.promoted || LivePlayerController.isPreloaded(room.roomId) ||
                    LiveSdk.rtc().isRoomAwaitingAudio(room.roomId))
            ) {
                previewJob?.cancel()
                previewJob = LiveSdk.scope.launch {
                    if (currentRoom()?.roomId == room.roomId && !isRoomAlive(room)) {
                        LivePlayerController.bindSurface(room, texture)
                    }
                }
            }
            // Readiness is measured again after all the binding above.
            val ready = LivePlayerController.isRoomActiveOrPreloaded(room.roomId)
            feedPager.setCoverWaitStyle(CoverStyle.BLANK_LOADING)
            val keepCovers = !ready
            setCoversVisible(keepCovers)
            if (ready) {
                FeedTrace.markReady(room.roomId, if (flags.promoted) "promote_frame_ready" else "settle_stream_ready")
            }
            val targetRoomId = room.roomId
            val primary = LiveSdk.rtc().primary
            val secondary = LiveSdk.rtc().secondary()
            val warms = LiveSdk.rtc().warmPool.warmRoomIds()
            FeedTrace.log(
                "FEED_SETTLE index=$index target=$targetRoomId primary=${primary ?: ""} " +
                    "secondary=${secondary ?: ""} warms=$warms streamReady=$ready keepCovers=$keepCovers " +
                    FeedTrace.snapshot(),
            )
            // The event name follows the video mode, while both modes are reported in the extra
            // text.
            reportFeedEvent(
                if (mode == PlaybackMode.ROOM) "room_settle" else "feed_settle",
                room.roomId,
                "",
                "promoted=${flags.promoted} streamReady=$ready videoMode=$mode containerMode=$containerMode",
            )
            settleListener?.invoke(room, index)
            // The native settle is traced and heard only in ROOM container mode, with a window of
            // room ids around index.
            if (containerMode == PlaybackMode.ROOM) {
                val primaryNow = LiveSdk.rtc().primary
                FeedTrace.nativeEvent(
                    "native_settle",
                    index,
                    room.roomId,
                    null,
                    primaryNow ?: "",
                    0,
                    FeedTrace.window(index, roomIds()),
                    null,
                )
                nativeSettleListener?.invoke(room, index)
            }
            // The previous cover prefetch is cancelled even when no new one starts.
            preloadJob?.cancel()
            preloadJob = null
            // Covers of the two rooms on either side of the settled one.
            val covers = buildList {
                // Missing positions and rooms without a cover are skipped; at index 0 only rooms 1
                // and 2 are fetched.
                rooms.getOrNull(index - 2)?.cover?.let { add(it) }
                rooms.getOrNull(index - 1)?.cover?.let { add(it) }
                rooms.getOrNull(index + 1)?.cover?.let { add(it) }
                rooms.getOrNull(index + 2)?.cover?.let { add(it) }
            }
            if (covers.isNotEmpty()) {
                preloadJob = LiveSdk.scope.launch {
                    LivePlayerController.prefetchCovers(covers, index)
                }
            }
            // Neighbour preload restarts and paging is checked on every full settle, forced or
            // not.
            scheduleIdlePreload(index)
            maybeLoadMore(index)
            feedPager.bindPages()
            LiveLog.i(
                "LiveFeed",
                "settle index=$index room=${room.roomId} videoMode=$mode containerMode=$containerMode ready=$ready",
            )
        }
    }

    /**
     * An unknown id is ignored. A known room has its index aligned and covers lowered, with no
     * settle.
     */
    fun selectRoomById(roomId: String) {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) {
            return
        }
        setCurrentIndex(index)
        setCoversVisible(false)
    }

    /**
     * Replaces both lists with list and resets the pager's scroll and drag state, clamping
     * startIndex into range: 7 in a 5-room list becomes 4, and an empty list uses 0. The
     * controller's currentIndex is left as it was; callers follow up with setCurrentIndex or a
     * settle.
     */
    fun setPagerRooms(startIndex: Int, list: List<FeedRoom>) {
        rooms.clear()
        rooms.addAll(list)
        val index = if (list.isEmpty()) 0 else startIndex.coerceIn(0, list.lastIndex)
        val pager = feedPager
        pager.stopScroll()
        pager.rooms = list
        pager.centerRoomId = ""
        pager.pendingRoomId = ""
        pager.currentIndex = if (list.isEmpty()) 0 else index.coerceIn(0, list.lastIndex)
        pager.dragOffset = 0f
        pager.overscroll = 0f
        pager.dragging = false
        pager.dragDirection = 0
        pager.preloadRequested = false
        pager.refreshPages()
        pager.bindPages()
        pager.applyDragOffset()
        pager.requestLayout()
    }

    /**
     * Turns pull-to-refresh off on the pager; it runs on each settle, pool apply and recommend
     * restore.
     */
    fun disablePullRefresh() {
        val mode = containerModeProvider?.invoke() ?: PlaybackMode.FEED
        feedPager.setPullRefreshEnabled(false)
    }

    /**
     * Covers stay visible while roomId is neither active nor preloaded in the player.
     */
    fun showCoverForRoom(roomId: String) {
        feedPager.setCoverWaitStyle(CoverStyle.BLANK_LOADING)
        setCoversVisible(!LivePlayerController.isRoomActiveOrPreloaded(roomId))
    }

    /**
     * Switches the feed to context with list. It stops paging and warm-up jobs, backs up a
     * non-empty recommend list, resets paging state, releases the current player and loads the
     * list without duplicate ids. Without preview, or with an empty list, it only aligns the
     * index. With preview it waits for the pager, forces a settle and starts an access check with
     * mask 0.
     */
    suspend fun applyRoomPool(
        list: List<FeedRoom>,
        startRoomId: String,
        context: FeedContext,
        preview: Boolean,
        page: Int,
        hasMore: Boolean,
    ) {
        cancelPendingJobs()
        cancelIdleJob()
        // The backup is taken only when leaving a non-empty recommend list, so moving between two
        // other pools keeps the first backup. backupIndex falls back to 0 when nothing was
        // settled.
        if (feedContext == FeedContext.RECOMMEND && rooms.isNotEmpty()) {
            backupRooms = rooms.toList()
            backupIndex = if (currentIndex < 0) 0 else currentIndex
        }
        feedContext = context
        disablePullRefresh()
        this.page = page
        // Recommend always assumes more pages, the three paged contexts keep the caller's hasMore,
        // and any other context never loads more.
        this.hasMore = when (context) {
            FeedContext.RECOMMEND -> true
            FeedContext.DISCOVER_FEED, FeedContext.FOLLOW_RECOMMEND, FeedContext.FOLLOWING -> hasMore
            else -> false
        }
        if (context == FeedContext.RECOMMEND) {
            pageCursor = ""
        }
        cancelSettleJob()
        LivePlayerController.releaseCurrent()
        // seen.add returns false for an id already seen, so only the first room with each id is
        // kept.
        val seen = HashSet<String>()
        val unique = list.filter { seen.add(it.roomId) }
        // A start id that is not in the list starts at index 0.
        var startIndex = unique.indexOfFirst { it.roomId == startRoomId }
        if (startIndex < 0) {
            startIndex = 0
        }
        setPagerRooms(startIndex, unique)
        if (!preview || unique.isEmpty()) {
            setCurrentIndex(startIndex)
        } else {
            awaitPagerReady(context, startRoomId)
            // The reset makes the forced settle see an index change. Pools other than recommend
            // always settle in ROOM mode.
            currentIndex = -1
            val mode = if (context == FeedContext.RECOMMEND) {
                containerModeProvider?.invoke() ?: PlaybackMode.FEED
            } else {
                PlaybackMode.ROOM
            }
            executeSetCurrentIndex(startIndex, unique[startIndex], true, mode)
            checkAccess(startIndex, unique[startIndex], 0)
        }
        FeedTrace.log(
            "FEED_NAV_CONTEXT ctx=${context.label()} size=${unique.size} start=$startRoomId ${FeedTrace.snapshot()}",
        )
        reportFeedEvent(
            "pool_apply",
            startRoomId,
            "",
            "preview=$preview size=${unique.size} index=$startIndex list=[" +
                FeedTrace.window(startIndex, unique.map { it.roomId }) + "]",
        )
        LiveLog.i(
            "LiveFeed",
            "applyRoomPool context=$context preview=$preview size=${unique.size} start=$startRoomId index=$startIndex",
        )
    }

    /**
     * Adds the current context label, index and RTC primary and secondary ids to the event. The
     * playing flag is true only when a primary exists and is playing.
     */
    fun reportFeedEvent(event: String, targetRoomId: String, sessionRoomId: String, extra: String) {
        val primary = LiveSdk.rtc().primary ?: ""
        val context = feedContext.label()
        val index = currentIndex
        val secondary = LiveSdk.rtc().secondary()
        FeedTrace.report(
            event,
            context,
            index,
            targetRoomId,
            primary,
            secondary ?: "",
            sessionRoomId,
            !primary.isBlank() && LivePlayerController.isPlaying(primary),
            LivePlayerController.isRoomActiveOrPreloaded(targetRoomId),
            extra,
        )
    }

    /**
     * Makes the current page, texture slot 1, show room. A room that is not live releases playback
     * and raises covers. Paused preview outside ROOM mode only raises covers. A room that is
     * already RTC primary gets the surface attached again on RTC's main queue, with covers
     * following its playing state. Otherwise a preview is started, or rebound when the surface is
     * missing.
     */
    fun ensurePreview(room: FeedRoom) {
        if (!room.live) {
            LivePlayerController.releaseCurrent()
            playerManager.reset()
            setCoversVisible(true)
            feedPager.bindPages()
            return
        }
        if (containerModeProvider?.invoke() != PlaybackMode.ROOM && LiveSdk.rtc().previewPaused) {
            setCoversVisible(true)
            return
        }
        val texture = feedPager.getPageTexture(1)
        if (LiveSdk.rtc().primary == room.roomId) {
            val rtc = LiveSdk.rtc()
            rtc.postOnMain { rtc.attachSurface(texture) }
            setCoversVisible(!LivePlayerController.isPlaying(room.roomId))
        } else if (room.isLive()) {
            val player = playerManager
            if (room.isLive()) {
                if (LiveSdk.rtc().primary == room.roomId && LiveSdk.rtc().joined) {
                    player.activeRoomId = room.roomId
                    if (LiveSdk.rtc().hasSurface()) {
                        LivePlayerController.bindSurface(room, texture)
                    } else {
                        LiveLog.i("LivePlayer", "ensurePreview rejoin room=${room.roomId} (surface missing)")
                        player.startPreview(room, texture, false)
                    }
                } else {
                    player.startPreview(room, texture, false)
                }
            }
            setCoversVisible(true)
            // A preloaded or audio-awaiting room gets a follow-up job that binds the surface again
            // if it is still current and not alive.
            if (LivePlayerController.isPreloaded(room.roomId) || LiveSdk.rtc().isRoomAwaitingAudio(room.roomId)) {
                previewJob?.cancel()
                previewJob = LiveSdk.scope.launch {
                    if (currentRoom()?.roomId == room.roomId && !isRoomAlive(room)) {
                        LivePlayerController.bindSurface(room, texture)
                    }
                }
            }
        } else {
            setCoversVisible(true)
        }
        feedPager.bindPages()
    }

    /**
     * Bumping settleCount before the cancel voids a job that is past its delay but has not reached
     * its check yet.
     */
    fun cancelSettleJob() {
        settleCount++
        settleJob?.cancel()
        settleJob = null
    }

    /**
     * Bumping idleCount voids a warm-up job that has started but has not checked its generation
     * yet.
     */
    fun cancelIdleJob() {
        idleCount++
        idleJob?.cancel()
        idleJob = null
    }

    /**
     * Warm-up runs on the IO dispatcher only for live rooms in FEED mode of the recommend feed. It
     * is skipped when a later call cancelled it or the index moved before it ran.
     */
    fun schedulePreview(index: Int, room: FeedRoom, mode: PlaybackMode) {
        cancelIdleJob()
        if (mode == PlaybackMode.FEED && feedContext == FeedContext.RECOMMEND && room.live) {
            val generation = idleCount
            idleJob = LiveSdk.scope.launch(Dispatchers.IO) {
                if (generation == idleCount && index == currentIndex) {
                    playerManager.warmUp(room)
                }
            }
        }
    }

    /**
     * Never negative: an unsettled controller reports 0.
     */
    fun currentIndexOrZero(): Int {
        return if (currentIndex < 0) 0 else currentIndex
    }

    /**
     * Returns null when nothing is settled or the index is past the end of rooms.
     */
    fun currentRoom(): FeedRoom? {
        if (currentIndex >= 0) {
            return rooms.getOrNull(currentIndex)
        }
        return null
    }

    /**
     * Indexes out of range are ignored. The pager jumps only when its own index differs, and that
     * drift is traced as pager_align.
     */
    fun setCurrentIndex(index: Int) {
        if (index >= 0 && index < rooms.size) {
            val pager = feedPager
            val drifted = pager.currentIndex != index
            currentIndex = index
            if (drifted) {
                pager.jumpToRoom(index)
                FeedTrace.event(
                    "pager_align",
                    feedContext.label(),
                    index,
                    rooms[index].roomId,
                    null,
                    null,
                    false,
                    false,
                    "wasDrifted=true",
                )
            }
        }
    }

    /**
     * Off the main looper it reposts itself; on it, the pager is made visible and asked for layout
     * and a redraw.
     */
    fun showPager() {
        val pager: View = feedPager
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { showPager() }
            return
        }
        pager.visibility = View.VISIBLE
        pager.requestLayout()
        pager.invalidate()
    }

    /** Looks up [roomId], loading up to two further pages of [context] when it is not in the list yet. */
    suspend fun resolveRoom(roomId: String, maxPages: Int, context: FeedContext): FeedRoom? {
        // Rooms of another context are never returned; the list is read on Main, where it is
        // changed.
        val known = withContext(Dispatchers.Main) {
            if (context == feedContext) findRoomById(roomId) else null
        }
        if (known != null) {
            return known
        }
        // A running load more is joined first, so a room it is about to append is found without a
        // new request.
        withContext(Dispatchers.Main) { loadMoreJob }?.join()
        val loaded = withContext(Dispatchers.Main) {
            if (context == feedContext) findRoomById(roomId) else null
        }
        if (loaded != null) {
            return loaded
        }
        // At most two pages are fetched whatever maxPages says, and zero or a negative value
        // fetches none. For example, maxPages 5 allows two requests.
        val attempts = maxPages.coerceIn(0, 2)
        var attempt = 0
        while (attempt < attempts) {
            val request = withContext(Dispatchers.Main) {
                // With no more pages the search ends with null. Otherwise loadingMore is set so
                // maybeLoadMore does not overlap, and the request takes the current token.
                if (hasMore) {
                    loadingMore = true
                    PageRequest(feedContext, page + 1, pageCursor, requestToken.get())
                } else {
                    null
                }
            } ?: return null
            val result = try {
                withContext(Dispatchers.IO) { request.execute() }
            } catch (e: CancellationException) {
                withContext(NonCancellable + Dispatchers.Main) {
                    if (request.token == requestToken.get()) {
                        loadingMore = false
                    }
                }
                throw e
            }
            val room = withContext(Dispatchers.Main) {
                loadingMore = false
                // The page is applied only for the current token and the context that was asked
                // for.
                if (result != null && isCurrentRequest(request.token, context)) {
                    page = request.page
                    pageCursor = result.cursor
                    hasMore = result.hasMore
                    appendRooms(result.rooms)
                }
                findRoomById(roomId)
            }
            if (room != null) {
                return room
            }
            // A failed request stops the search, while a page without the room uses up one
            // attempt.
            if (result == null) {
                return null
            }
            attempt++
        }
        return null
    }

    fun findRoomById(roomId: String): FeedRoom? {
        return rooms.firstOrNull { it.roomId == roomId }
    }

    /**
     * Bumping requestToken first voids the answers of every earlier request, even one whose job
     * ends in spite of the cancel. The loading indicator is turned off only if it was shown.
     */
    fun cancelPendingJobs() {
        requestToken.incrementAndGet()
        poolJob?.cancel()
        poolJob = null
        loadMoreJob?.cancel()
        loadMoreJob = null
        loadingMore = false
        if (loadingVisible) {
            loadingVisible = false
            loadingListener?.invoke(false)
        }
        preloadJob?.cancel()
        preloadJob = null
    }

    /** A loaded recommend page: its rooms, hasMore and page. */
    @JvmField var roomsLoadedListener: ((List<FeedRoom>, Boolean, Int) -> Unit)? = null

    /**
     * Loads the recommend feed's first page into the pager and settles on its first room. The
     * loading listener hears it start and end, then [roomsLoadedListener] hears the rooms, or
     * [poolChangeListener] the failure (true while the pager had no rooms). A pool applied
     * meanwhile makes the answer stale.
     */
    fun loadRecommend() {
        cancelPendingJobs()
        // Page 1 with an empty cursor, tagged with the token that was just issued.
        val request = PageRequest(FeedContext.RECOMMEND, 1, "", requestToken.get())
        // Records whether the pager was empty before the load, for the failure report.
        val initial = rooms.isEmpty()
        loadingVisible = true
        loadingListener?.invoke(true)
        poolJob = LiveSdk.scope.launch(Dispatchers.IO) {
            val result = request.execute()
            withContext(Dispatchers.Main) {
                if (!isCurrentRequest(request.token, FeedContext.RECOMMEND)) return@withContext
                loadingVisible = false
                loadingListener?.invoke(false)
                if (result == null) {
                    poolChangeListener?.invoke(initial)
                    return@withContext
                }
                page = result.page
                pageCursor = result.cursor
                hasMore = result.hasMore
                setPagerRooms(0, result.rooms)
                roomsLoadedListener?.invoke(result.rooms, result.hasMore, result.page)
                // The first room is settled with force, and its access is checked with mask 8.
                result.rooms.firstOrNull()?.let { executeSetCurrentIndex(0, it, true); checkAccess(0, it, 8) }
            }
        }
    }

    /**
     * True before any access mode is set; afterwards only a paid mode that is not unlocked. For
     * example, "free" gives false and "paid" with unlocked false gives true.
     */
    fun isPreviewAllowed(): Boolean {
        return !accessModeSet || (accessMode == "paid" && !accessUnlocked)
    }

    /**
     * True only when the last settle was for this room and its stream was ready then, or a first
     * frame has arrived since.
     */
    fun isRoomAlive(room: FeedRoom): Boolean {
        val flags = roomFlags ?: return false
        return flags.roomId == room.roomId && flags.alive
    }

    /**
     * Returns false only for an unknown room, and an already closed room returns true with no
     * changes. A live room is copied with live false into rooms, into the backup, and into the
     * pager if the pager holds it at the same index. If that room is current, its playback is torn
     * down and covers are shown.
     */
    fun markRoomClosed(roomId: String): Boolean {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) {
            return false
        }
        val room = rooms[index]
        if (!room.live) {
            return true
        }
        val closed = room.copy(live = false)
        rooms[index] = closed
        backupRooms = backupRooms?.map { if (it.roomId == roomId) it.copy(live = false) else it }
        roomStates.remove(roomId)
        val pager = feedPager
        if (index >= 0 && index < pager.rooms.size && pager.rooms[index].roomId == closed.roomId) {
            val pages = pager.rooms.toMutableList()
            pages[index] = closed
            pager.rooms = pages
            pager.refreshPages()
            pager.bindPages()
        }
        if (index == currentIndex) {
            cancelSettleJob()
            previewJob?.cancel()
            previewJob = null
            LivePlayerController.releaseCurrent()
            playerManager.reset()
            roomFlags = null
            setCoversVisible(true)
        }
        LiveLog.i("LiveFeed", "markRoomClosed room=$roomId index=$index")
        return true
    }

    /**
     * Starts the next page when index is within five of the end: with 20 rooms, index 15 or later
     * triggers it. The second check excludes RECOMMEND, so only DISCOVER_FEED, FOLLOW_RECOMMEND
     * and FOLLOWING page here.
     */
    fun maybeLoadMore(index: Int) {
        val context = feedContext
        if (context != FeedContext.RECOMMEND && context != FeedContext.DISCOVER_FEED &&
            context != FeedContext.FOLLOW_RECOMMEND && context != FeedContext.FOLLOWING
        ) {
            return
        }
        if (hasMore && !loadingMore && index >= rooms.size - 5 && hasMore && !loadingMore &&
            feedContext != FeedContext.RECOMMEND
        ) {
            loadingMore = true
            val nextPage = page + 1
            val cursor = pageCursor
            val requestContext = feedContext
            val token = requestToken.get()
            // Ids known when the request starts are filtered out of the answer, and appendRooms
            // filters again against the list as it is by then.
            val known = rooms.asSequence().map { it.roomId }.toCollection(LinkedHashSet())
            loadMoreJob?.cancel()
            loadMoreJob = LiveSdk.scope.launch(Dispatchers.IO) {
                val result = PageRequest(requestContext, nextPage, cursor, token).execute()
                withContext(Dispatchers.Main) {
                    if (isCurrentRequest(token, requestContext)) {
                        loadingMore = false
                        if (result != null) {
                            // page advances only on success. A failure just clears loadingMore, so
                            // the next settle near the end tries again.
                            page = nextPage
                            pageCursor = result.cursor
                            hasMore = result.hasMore
                            appendRooms(result.rooms.filter { it.roomId !in known })
                        }
                    }
                }
            }
        }
    }

    /**
     * The target is currentIndex + offset; for example, index 3 with offset -1 gives 2. Out of
     * range returns null with no change. If needed the pager is jumped first, and its listener
     * hears a settle with the pager's own room; then the controller settles the target with force.
     */
    fun getRoomAtOffset(offset: Int): FeedRoom? {
        val target = currentIndex + offset
        if (target >= 0 && target < rooms.size) {
            val pager = feedPager
            if (pager.rooms.isNotEmpty()) {
                val clamped = target.coerceIn(0, pager.rooms.lastIndex)
                if (clamped != pager.currentIndex) {
                    pager.stopScroll()
                    pager.jumpToRoom(clamped)
                    val pages = pager.rooms
                    val room = pages.getOrNull(pager.currentIndex)
                    if (room != null) {
                        pager.listener?.onPagerSettle(pager.currentIndex, room)
                    }
                }
            }
            val room = rooms[target]
            executeSetCurrentIndex(target, room, true)
            return room
        }
        return null
    }

    /**
     * Skipped in ROOM mode or with no rooms. Otherwise the current index is clamped, so -1 becomes
     * 0, and the preview for that room is ensured on a later pager post that reads the room again.
     */
    fun onTabResumed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            feedPager.post { onTabResumed() }
            return
        }
        if (containerModeProvider?.invoke() == PlaybackMode.ROOM) {
            FeedTrace.skipTabResume("room_mode")
            return
        }
        if (rooms.isEmpty()) {
            FeedTrace.skipTabResume("empty_rooms")
            return
        }
        val index = currentIndex.coerceIn(0, rooms.lastIndex)
        val roomId = rooms[index].roomId
        val elapsed = if (FeedTrace.startedAt <= 0L) -1L else SystemClock.elapsedRealtime() - FeedTrace.startedAt
        val line = "FEED_TAB_RESUMED index=$index room=$roomId dt=${elapsed}ms"
        if (LiveLog.debugEnabled) {
            LiveLog.d("FeedAccept", line)
        }
        postOnPager {
            rooms.getOrNull(index)?.let { ensurePreview(it) }
        }
    }

    /**
     * A frame for a room other than the current one is only logged, and with no current room the
     * frame is still handled. The last settle's flags turn alive when they belong to this room and
     * the player reports it playing. Covers then follow the player's state, and in ROOM mode the
     * preview is ensured again on a later pager post.
     */
    fun onFirstFrame(roomId: String) {
        val expected = currentRoom()?.roomId
        if (expected != null && expected != roomId) {
            val elapsed = if (FeedTrace.startedAt <= 0L) -1L else SystemClock.elapsedRealtime() - FeedTrace.startedAt
            val line = "RTC_FIRST_FRAME_SKIP got=$roomId expected=$expected dt=${elapsed}ms"
            if (LiveLog.debugEnabled) {
                LiveLog.d("FeedAccept", line)
            }
        } else {
            val flags = roomFlags
            if (flags != null && flags.roomId == roomId && !flags.alive && LivePlayerController.isPlaying(roomId)) {
                roomFlags = flags.copy(alive = true)
            }
            showCoverForRoom(roomId)
            if (containerModeProvider?.invoke() == PlaybackMode.ROOM && expected == roomId) {
                val playingRoom = findRoomById(roomId)
                if (playingRoom != null) {
                    postOnPager { ensurePreview(playingRoom) }
                }
            }
        }
    }

    /** Waits for the pager to be laid out before a non-recommend pool is entered. */
    suspend fun awaitPagerReady(context: FeedContext, roomId: String) {
        // Recommend enters without waiting.
        if (context == FeedContext.RECOMMEND) {
            return
        }
        showPager()
        // Suspends until one message posted after showPager runs on the pager; the trace then
        // records the pager's size.
        suspendCancellableCoroutine<Unit> { cont ->
            postOnPager { cont.resume(Unit) }
        }
        FeedTrace.event(
            "pool_enter_pager_ready",
            context.label(),
            0,
            roomId,
            null,
            null,
            false,
            false,
            "h=${feedPager.height} w=${feedPager.width}",
        )
    }

    /**
     * Does nothing when already on recommend. Otherwise it cancels paging, switches back, and
     * reloads a saved backup at backupIndex, or at the clamped current index when none was saved.
     * It then either forces a settle or resets playback, restores RTC and raises covers. Without a
     * backup, a call without preview only resets playback and restores RTC; with preview, the
     * rooms stay as they are.
     */
    fun restoreRecommendNav(withPreview: Boolean) {
        if (feedContext != FeedContext.RECOMMEND) {
            cancelPendingJobs()
            feedContext = FeedContext.RECOMMEND
            disablePullRefresh()
            hasMore = true
            cancelSettleJob()
            LivePlayerController.releaseCurrent()
            val backup = backupRooms
            val indexFromBackup = backupIndex
            // The backup is consumed, so a second restore cannot reuse it.
            backupRooms = null
            backupIndex = -1
            if (backup != null && backup.isNotEmpty()) {
                setPagerRooms(0, backup)
                val targetIndex = if (indexFromBackup >= 0) {
                    indexFromBackup.coerceIn(0, backup.lastIndex)
                } else {
                    currentIndex.coerceIn(0, backup.lastIndex)
                }
                setCurrentIndex(targetIndex)
                if (withPreview) {
                    // After the pager is aligned, the index is set to -1 so the forced settle sees
                    // a change.
                    currentIndex = -1
                    executeSetCurrentIndex(targetIndex, backup[targetIndex], true)
                } else {
                    currentIndex = targetIndex
                    playerManager.reset()
                    LiveSdk.rtc().restore(true)
                    setCoversVisible(true)
                }
                LiveLog.i(
                    "LiveFeed",
                    "restoreRecommendNav from backup size=${backup.size} index=$targetIndex preview=$withPreview",
                )
                return
            }
            if (!withPreview) {
                playerManager.reset()
                LiveSdk.rtc().restore(true)
                return
            }
        }
    }

    /**
     * Shows the pager, waits for one pager post, ensures the preview, then asks RTC to resume
     * rendering on its own main queue.
     */
    suspend fun ensurePreviewWhenReady(room: FeedRoom) {
        showPager()
        suspendCancellableCoroutine<Unit> { cont ->
            postOnPager { cont.resume(Unit) }
        }
        ensurePreview(room)
        val rtc = LiveSdk.rtc()
        rtc.postOnMain { rtc.resumeRender() }
    }

    // Members the container, the coordinator and the bridge call under their own names.
    @JvmField var paused = false
    @JvmField var pagerStateListener: FeedReportListener? = null
    @JvmField var pagerDragListener: ((Boolean) -> Unit)? = null
    var inRoom = false
    val pager: LiveFeedPager get() = feedPager
    val source: FeedContext get() = feedContext

    fun currentIndex(): Int = currentIndexOrZero()

    fun selectIndex(index: Int) = setCurrentIndex(index)

    fun moveToRoom(roomId: String) = selectRoomById(roomId)

    fun showRoom(roomId: String) = showCoverForRoom(roomId)

    /**
     * Returns the room with that id, or null.
     */
    fun roomIds(roomId: String): FeedRoom? = findRoomById(roomId)

    /**
     * A null context searches the current feed.
     */
    suspend fun lookupRoom(roomId: String, maxPages: Int, context: FeedContext?): FeedRoom? =
        resolveRoom(roomId, maxPages, context ?: feedContext)

    fun reportEvent(event: String, targetRoomId: String, sessionRoomId: String, extra: String) =
        reportFeedEvent(event, targetRoomId, sessionRoomId, extra)

    fun logEvent(event: String, targetRoomId: String, sessionRoomId: String, extra: String) =
        reportFeedEvent(event, targetRoomId, sessionRoomId, extra)

    /**
     * True only while the last settle's flags mark this room alive.
     */
    fun isRoomSettled(room: FeedRoom): Boolean = isRoomAlive(room)

    fun isRoomPromoted(room: FeedRoom): Boolean = promotedRooms[room.roomId] == true

    /** After an RTC first frame: the page of [roomId] drops its cover. */
    fun refreshForRtcFirstFrame(roomId: String) = onFirstFrame(roomId)

    /** Shows the pager (posted from other threads). */
    fun buildFeed() = showPager()

    /** Binds the current page's stream again; [force] settles it even while settling is off. */
    fun rebindCurrent(force: Boolean) {
        val room = currentRoom() ?: return
        if (force) executeSetCurrentIndex(currentIndex, room, true) else ensurePreview(room)
    }

    /** Brings [roomId] into view: one page away and [smooth] slides, otherwise it jumps. */
    fun focus(roomId: String, smooth: Boolean) {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        when {
            index < 0 -> return
            // Any other case, including a smooth move of more than one page, jumps through
            // selectRoomById, which lowers covers without a settle.
            smooth && index == currentIndex + 1 -> feedPager.slideToNext()
            smooth && index == currentIndex - 1 -> feedPager.slideToPrevious()
            else -> selectRoomById(roomId)
        }
    }

    /** Applies the room's access answer: access mode, the RTC app-access gate and audio, promotion. */
    fun updateAccess(roomId: String, access: LiveAccessState) {
        // blocked and the promotion both come from finalAllowed, and entitled becomes the unlocked
        // flag. Off the main looper, setAccessMode and setRoomPromoted run posted, after the RTC
        // calls that follow here.
        val blocked = !access.finalAllowed
        setAccessMode(access.accessMode, access.entitled)
        val rtc = SdkRuntime.requireRtc()
        rtc.post(ControllerAction(rtc, AuthMethod.APP_ACCESS, blocked, roomId))
        rtc.setRoomAudio(roomId, blocked)
        setRoomPromoted(roomId, access.finalAllowed)
    }

    /** Leaving [room] for the feed: its page stays current and goes back to its preview. */
    fun exitToFeed(room: FeedRoom) {
        inRoom = false
        selectRoomById(room.roomId)
        ensurePreview(room)
    }

    /** The settled room's access status is asked off the settle; a "not live" answer closes it. */
    fun checkAccess(index: Int, room: FeedRoom, mask: Int) {
        // Each call starts its own job on the IO dispatcher; this controller keeps no handle to it
        // and never cancels it.
        LiveSdk.scope.launch(Dispatchers.IO) { RoomAccessCheck(index, mask, this@RoomFeedController, room).run() }
    }

    companion object {
        /** Java form of executeSetCurrentIndex with its defaults (mask bits 4 and 8: force, videoMode). */
        @JvmStatic
        fun handleSettle(controller: RoomFeedController, index: Int, room: FeedRoom, mask: Int) {
            // Uses force false and no videoMode, so allowSettle and the same-index path apply. The
            // access check is launched afterwards whatever the settle did.
            controller.executeSetCurrentIndex(index, room)
            controller.checkAccess(index, room, mask)
        }
    }
}
