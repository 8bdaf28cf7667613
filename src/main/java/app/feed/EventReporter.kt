package app.feed

import android.os.SystemClock
import app.logging.BridgeLogger

/** The name [RoomFeedController] uses for the feed tracer. */
typealias FeedTrace = EventReporter

/**
 * The feed tracer (missing from the first commit; written from its callers). It keeps the timing of
 * the current feed settle (settle, preload, RTC join, promotion, first audio, first frame, cover
 * wait) and writes the "FeedAccept" trace lines (FEED_*, RTC_PERF, METRIC ...), which go out only
 * when debug logging is on.
 *
 * Java callers read and write the timing as static fields, under the names each of them uses:
 * the names of the RTC event handler (seq, settledRoomId, preloadAt ...) and of the pager settle
 * (sequence, roomId, settleTime, lastRoomId, preloadTime ...) are separate fields, and the groups
 * below name which quantity each one holds. Kotlin callers use the property aliases at the end.
 * Times are SystemClock.elapsedRealtime() milliseconds; 0 means "not recorded".
 */
object EventReporter {
    private const val TAG = "FeedAccept"

    // The current settle, as the pager settle (LiveRoomController) writes it.
    @JvmField var settleTime: Long = 0L
    @JvmField var roomId: String = ""
    @JvmField var index: Int = -1
    @JvmField var sequence: Int = 0
    @JvmField var currentSequence: Int = 0
    @JvmField var lastRoomId: String = ""
    @JvmField var closedAt: Long = 0L
    // Its stream timing there: preload, join, promotion, first audio, first frame, ready.
    @JvmField var preloadTime: Long = 0L
    @JvmField var joinTime: Long = 0L
    @JvmField var renderTime: Long = 0L
    @JvmField var audioTime: Long = 0L
    @JvmField var videoTime: Long = 0L
    @JvmField var readyTime: Long = 0L

    // The same quantities as the RTC event handler names them.
    @JvmField var seq: Int = 0
    @JvmField var settledRoomId: String = ""
    @JvmField var promotedRoomId: String = ""
    @JvmField var preloadAt: Long = 0L
    @JvmField var joinOkAt: Long = 0L
    @JvmField var promoteAt: Long = 0L
    @JvmField var firstAudioAt: Long = 0L
    @JvmField var firstFrameAt: Long = 0L
    @JvmField var awaitingSince: Long = 0L

    // As the exit to the feed resets them (settle time, index, then the six stream times).
    @JvmField var startTime: Long = 0L
    @JvmField var lastIndex: Int = -1
    @JvmField var exposeCount: Long = 0L
    @JvmField var playCount: Long = 0L
    @JvmField var pendingCount: Long = 0L
    @JvmField var watchMs: Long = 0L
    @JvmField var stayMs: Long = 0L
    @JvmField var totalMs: Long = 0L

    // As the player's preload session names them (room being preloaded and its times).
    @JvmField var activeRoom: String = ""
    @JvmField var sessionRoom: String = ""
    @JvmField var preloadStart: Long = 0L
    @JvmField var sessionStart: Long = 0L
    @JvmField var firstFrameTime: Long = 0L
    @JvmField var renderStart: Long = 0L
    @JvmField var phaseStart: Long = 0L
    @JvmField var markTime: Long = 0L
    @JvmField var lastMark: Long = 0L

    // Cover keeping on the pager.
    @JvmField var lastKeepCoversTime: Long = 0L
    @JvmField var keepCoversSince: Long = 0L
    @JvmField var coverShownSince: Long = 0L

    /** Whether the page shows the feed (bridge live_setFeedVisible). */
    @JvmField var visible: Boolean = true

    @JvmStatic
    fun log(line: String) {
        BridgeLogger.debug(TAG, line)
    }

    @JvmStatic
    fun log(event: String, detail: String) = log("$event $detail")

    @JvmStatic
    fun logDebug(line: String) = log(line)

    /** A trace line the page sends (bridge live_feedAcceptTrace). */
    @JvmStatic
    fun trace(event: String, detail: String) = log("H5_TRACE event=$event $detail")

    @JvmStatic
    fun setVisible(value: Boolean) {
        visible = value
        log("FEED_VISIBLE visible=$value ${snapshot()}")
    }

    /** Milliseconds since [time], or -1 when it is not recorded. */
    @JvmStatic
    fun age(time: Long): Long = if (time <= 0L) -1L else SystemClock.elapsedRealtime() - time

    /** [to] - [from], or -1 when either is not recorded. */
    @JvmStatic
    fun elapsedBetween(from: Long, to: Long): Long = if (from <= 0L || to <= 0L) -1L else to - from

    @JvmStatic
    fun sinceSettle(time: Long): Long = elapsedBetween(settleTime, time)

    @JvmStatic
    fun msSinceSettle(time: Long): Long = sinceSettle(time)

    @JvmStatic
    fun settleElapsed(): Long = age(settleTime)

    @JvmStatic
    fun settleToFirstFrameMs(): Long = sinceSettle(firstFrameAt)

    /** The value after [key] in a "k=v k=v" line, up to the next space; "" when absent. */
    @JvmStatic
    fun extractField(line: String, key: String): String {
        val start = line.indexOf(key)
        if (start < 0) return ""
        val from = start + key.length
        val end = line.indexOf(' ', from)
        return if (end < 0) line.substring(from) else line.substring(from, end)
    }

    /** The room ids from two before [index] to two after it, the one at [index] marked with '*'. */
    @JvmStatic
    fun window(index: Int, roomIds: List<String>?): String {
        if (roomIds.isNullOrEmpty()) return ""
        val from = (index - 2).coerceAtLeast(0)
        val to = (index + 2).coerceAtMost(roomIds.lastIndex)
        if (from > to) return ""
        return (from..to).joinToString(",") { if (it == index) "*${roomIds[it]}" else roomIds[it] }
    }

    @JvmStatic
    fun roomKeyOf(index: Int, roomIds: List<String>?): String = window(index, roomIds)

    /** The state appended to trace lines. */
    @JvmStatic
    fun snapshot(): String =
        "seq=$sequence idx=$index settle=$roomId settleAge=${age(settleTime)}ms promoted=$promotedRoomId " +
            "preload=${sinceSettle(preloadAt)} join=${sinceSettle(joinOkAt)} promote=${sinceSettle(promoteAt)} " +
            "audio=${sinceSettle(firstAudioAt)} frame=${sinceSettle(firstFrameAt)} visible=$visible"

    @JvmStatic fun stateSummary(): String = snapshot()
    @JvmStatic fun describeState(): String = snapshot()
    @JvmStatic fun sessionInfo(): String = snapshot()
    @JvmStatic fun timingSummary(): String = snapshot()

    /** Covers wait for [roomId]'s stream from now on. */
    @JvmStatic
    fun markWaiting(roomId: String, reason: String) {
        if (awaitingSince <= 0L) awaitingSince = SystemClock.elapsedRealtime()
        log("FEED_WAIT room=$roomId reason=$reason ${snapshot()}")
    }

    /** The stream is ready: ends a cover wait, logging how long it took. */
    @JvmStatic
    fun onReady(reason: String) {
        val waited = age(awaitingSince)
        awaitingSince = 0L
        log("RTC_PERF phase=ready seq=$sequence reason=$reason waited=${waited}ms ${snapshot()}")
    }

    @JvmStatic
    fun markReady(roomId: String, reason: String) {
        if (awaitingSince > 0L) onReady("$reason room=$roomId") else log("FEED_READY room=$roomId reason=$reason")
    }

    @JvmStatic
    fun endPhase(phase: String) {
        if (awaitingSince > 0L) onReady(phase)
        log("RTC_PERF phase=${phase}_end seq=$sequence ${snapshot()}")
    }

    /** A room's stream was promoted to the primary channel ([promoted]) or kept as a switch. */
    @JvmStatic
    fun markSwitch(roomId: String, promoted: Boolean) {
        if (promoted) {
            promoteAt = SystemClock.elapsedRealtime()
            promotedRoomId = roomId
        }
        log("PLAYER_SWITCH room=$roomId promoted=$promoted ${snapshot()}")
    }

    @JvmStatic
    fun reportSkip(roomId: String, reason: String) = log("PLAYER_PRELOAD_SKIP room=$roomId reason=$reason")

    @JvmStatic
    fun reportPreloadSkip(roomId: String, reason: String) = log("PAGER_PRELOAD_SKIP room=$roomId reason=$reason")

    @JvmStatic
    fun reportSlot(roomId: String, state: String, slot: Int, shown: Boolean) =
        log("PAGER_SLOT room=$roomId state=$state slot=$slot cover=$shown")

    @JvmStatic
    fun reportKeepCovers(reason: String) {
        lastKeepCoversTime = SystemClock.elapsedRealtime()
        log("PAGER_KEEP_COVERS_END reason=$reason kept=${elapsedBetween(keepCoversSince, lastKeepCoversTime)}ms")
    }

    @JvmStatic
    fun skipTabResume(reason: String) = log("FEED_TAB_RESUME_SKIP reason=$reason")

    @JvmStatic
    fun reportKick(code: Int, reason: String, roomId: String, next: String) =
        log("ROOM_KICK code=$code reason=$reason room=$roomId $next")

    /** A room event with a code; [kind] is the caller's second number and is only logged. */
    @JvmStatic
    fun reportEvent(code: Int, kind: Int, event: String, roomId: String, detail: String?) =
        log("FEED_EVENT event=$event code=$code kind=$kind room=$roomId ${detail ?: ""}")

    @JvmStatic
    fun live(code: Int, kind: Int, event: String, roomId: String, detail: String?) =
        reportEvent(code, kind, event, roomId, detail)

    /** One feed event line: the rooms involved, two stream flags and a free detail. */
    @JvmStatic
    fun event(
        name: String,
        context: String?,
        index: Int,
        roomId: String,
        primary: String?,
        secondary: String?,
        streamReady: Boolean,
        stable: Boolean,
        detail: String?,
    ) = log(
        "FEED_EVENT event=$name ctx=${context ?: ""} index=$index room=$roomId primary=${primary ?: ""} " +
            "secondary=${secondary ?: ""} streamReady=$streamReady stable=$stable ${detail ?: ""}",
    )

    /**
     * The Java form of [event]; [mask] is the Kotlin default-argument mask of the decompiled call,
     * and the values given are used as they are.
     */
    @JvmStatic
    fun reportSettle(
        name: String, context: String?, index: Int, roomId: String, primary: String?, secondary: String?,
        streamReady: Boolean, stable: Boolean, detail: String?, @Suppress("UNUSED_PARAMETER") mask: Int,
    ) = event(name, context, index, roomId, primary, secondary, streamReady, stable, detail)

    @JvmStatic
    fun reportRoomTransition(
        name: String, context: String?, index: Int, roomId: String, primary: String?, secondary: String?,
        streamReady: Boolean, stable: Boolean, detail: String?, mask: Int,
    ) = reportSettle(name, context, index, roomId, primary, secondary, streamReady, stable, detail, mask)

    /** The feed controller's report: [event] plus the session room and whether the streams play. */
    @JvmStatic
    fun report(
        name: String,
        context: String,
        index: Int,
        roomId: String,
        primary: String,
        secondary: String,
        sessionRoomId: String,
        primaryPlaying: Boolean,
        targetReady: Boolean,
        detail: String,
    ) = event(name, context, index, roomId, primary, secondary, primaryPlaying, targetReady, "session=$sessionRoomId $detail")

    /** A settle as the native side sees it: page, room, session and RTC rooms, code and window. */
    @JvmStatic
    fun nativeEvent(
        name: String,
        index: Int,
        roomId: String,
        sessionRoomId: String?,
        rtcRoomId: String?,
        code: Int,
        window: String?,
        detail: String?,
    ) = log(
        "NATIVE_EVENT event=$name index=$index room=$roomId session=${sessionRoomId ?: ""} " +
            "rtc=${rtcRoomId ?: ""} code=$code window=[${window ?: ""}] ${detail ?: ""}",
    )

    @JvmStatic
    fun logDetailed(
        name: String, index: Int, roomId: String, sessionRoomId: String?, rtcRoomId: String?, code: Int,
        window: String?, detail: String?, @Suppress("UNUSED_PARAMETER") mask: Int,
    ) = nativeEvent(name, index, roomId, sessionRoomId, rtcRoomId, code, window, detail)

    // Kotlin names for the same state.
    var startedAt: Long
        get() = settleTime
        set(value) { settleTime = value }
    val settleRoomId: String get() = roomId
    val perfSeq: Int get() = sequence
    val metricSeq: Int get() = sequence
    val feedIndex: Int get() = index
    val joinAt: Long get() = joinOkAt
    val audioAt: Long get() = firstAudioAt
}
