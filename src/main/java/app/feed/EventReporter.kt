package app.feed

import android.os.SystemClock
import app.logging.BridgeLogger

/**
 * The feed's trace (RoomFeedController calls it FeedTrace): the timing of the current room session
 * (settle, preload, first frame, covers) and one log line per feed event, through BridgeLogger.
 * Times are SystemClock.elapsedRealtime() milliseconds; 0 means "not set".
 */
object EventReporter {
    private const val TAG = "FeedTrace"

    /** When the current page settled. */
    @JvmField var startedAt = 0L
    @JvmField var sequence = 0
    @JvmField var activeRoom = ""
    @JvmField var preloadStart = 0L
    @JvmField var sessionRoom = ""
    @JvmField var sessionStart = 0L
    @JvmField var firstFrameTime = 0L
    @JvmField var renderStart = 0L
    @JvmField var phaseStart = 0L
    @JvmField var markTime = 0L
    @JvmField var lastMark = 0L
    @JvmField var keepCoversSince = 0L
    @JvmField var coverShownSince = 0L
    @JvmField var lastKeepCoversTime = 0L

    private fun now() = SystemClock.elapsedRealtime()

    private fun age(since: Long) = if (since <= 0L) -1L else now() - since

    @JvmStatic fun log(line: String) = BridgeLogger.info(TAG, line)

    @JvmStatic fun logDebug(line: String) = BridgeLogger.debug(TAG, line)

    @JvmStatic fun snapshot(): String = "session=$sessionRoom seq=$sequence settleAge=${age(startedAt)}ms"

    @JvmStatic fun sessionInfo(): String = snapshot()

    @JvmStatic fun describeState(): String =
        "active=$activeRoom preloadAge=${age(preloadStart)}ms sessionAge=${age(sessionStart)}ms firstFrame=${firstFrameTime > 0L} ${snapshot()}"

    /** The rooms around [index]: previous, current and next (a dash where there is none). */
    @JvmStatic fun window(index: Int, roomIds: List<String>): String =
        (index - 1..index + 1).joinToString(",") { roomIds.getOrNull(it) ?: "-" }

    @JvmStatic fun event(
        event: String,
        context: String?,
        index: Int,
        roomId: String,
        primary: String?,
        secondary: String?,
        ready: Boolean,
        shown: Boolean,
        extra: String,
    ) = log("FEED_EVENT event=$event ctx=${context ?: "-"} idx=$index room=$roomId primary=${primary ?: ""} secondary=${secondary ?: ""} ready=$ready shown=$shown $extra")

    /** The Java form of [event] (the last argument is the defaults mask of the Kotlin call). */
    @JvmStatic fun reportSettle(
        event: String,
        context: String?,
        index: Int,
        roomId: String,
        primary: String?,
        secondary: String?,
        ready: Boolean,
        shown: Boolean,
        extra: String,
        mask: Int,
    ) = event(event, context, index, roomId, primary, secondary, ready, shown, extra)

    @JvmStatic fun nativeEvent(
        event: String,
        index: Int,
        roomId: String,
        sessionRoomId: String?,
        primary: String,
        generation: Int,
        window: String,
        extra: String?,
    ) = log("FEED_NATIVE event=$event idx=$index room=$roomId session=${sessionRoomId ?: ""} primary=$primary gen=$generation window=[$window] ${extra ?: ""}")

    @JvmStatic fun report(
        event: String,
        context: String,
        index: Int,
        targetRoomId: String,
        primary: String,
        secondary: String,
        sessionRoomId: String,
        primaryPlaying: Boolean,
        targetReady: Boolean,
        extra: String,
    ) = log("FEED_REPORT event=$event ctx=$context idx=$index target=$targetRoomId primary=$primary secondary=$secondary session=$sessionRoomId primaryPlaying=$primaryPlaying targetReady=$targetReady $extra")

    @JvmStatic fun markReady(roomId: String, reason: String) {
        lastMark = markTime
        markTime = now()
        log("FEED_READY room=$roomId reason=$reason settleAge=${age(startedAt)}ms")
    }

    @JvmStatic fun markWaiting(roomId: String, reason: String) = log("FEED_WAIT room=$roomId reason=$reason settleAge=${age(startedAt)}ms")

    @JvmStatic fun markSwitch(roomId: String, promoted: Boolean) {
        activeRoom = roomId
        log("PLAYER_SWITCH room=$roomId promoted=$promoted ${snapshot()}")
    }

    @JvmStatic fun skipTabResume(reason: String) = log("FEED_TAB_RESUME_SKIP reason=$reason")

    @JvmStatic fun reportSlot(roomId: String?, state: String, slot: Int, shown: Boolean) =
        logDebug("PAGER_SLOT room=${roomId ?: ""} state=$state slot=$slot shown=$shown")

    @JvmStatic fun reportKeepCovers(reason: String) {
        lastKeepCoversTime = now()
        log("PAGER_COVERS event=$reason keptFor=${age(keepCoversSince)}ms shownFor=${age(coverShownSince)}ms")
    }

    @JvmStatic fun reportPreloadSkip(roomId: String, reason: String) = log("PAGER_PRELOAD_SKIP room=$roomId reason=$reason")

    @JvmStatic fun reportSkip(roomId: String, reason: String) = log("PLAYER_PRELOAD_SKIP room=$roomId reason=$reason")
}

typealias FeedTrace = EventReporter
