/*
 * Runs a live container that is either on the feed preview or inside one entered room, and drops
 * enter results that are no longer current. An enter bumps a generation counter and launches a
 * coroutine. That coroutine posts to the room enter endpoint, turns the reply into a session,
 * sends a chat-room intent with a ticket, applies the access gate, then switches to ROOM. Each
 * async step calls checkGeneration and returns quietly once a newer enter, exit or close has
 * bumped the counter or the pager has moved to another room. The state, mode, session, room,
 * streaming and pendingId fields all feed buildUiState, whose snapshot goes to onStateChanged.
 */
package live.room

import app.bridge.ImRoomIntentTicket
import app.bridge.SdkRuntime
import app.chatroom.ImRoomState
import app.chatroom.ImRoomStatus
import app.codec.PresetFeedParser
import app.dispatch2.Diagnostics
import app.feed.FeedRoom
import app.feed.RoomFeedController
import app.codec.LiveFeedRepo
import app.live.capture.LiveContainerEventHandler
import app.logging.LiveLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import live.player.LivePlayerController

/**
 * 直播状态协调器。
 *
 * 在 FEED 与 ROOM 两种状态之间切换，并用 generation 丢弃过期的进房结果。
 */
internal class RoomCoordinator(@JvmField val pageController: RoomFeedController, @JvmField val roomTracker: LivePlayerController) {

    /**
     * FEED or ROOM. isInRoom only answers true when this is ROOM, mode is LIVE_ROOM and a session
     * is set.
     */
    @JvmField @Volatile var state: LiveMode = LiveMode.FEED
    /**
     * The screen inside the state. onEnterFailed sets ERROR without touching state, and
     * buildUiState grants no capabilities while it is ERROR.
     */
    @JvmField @Volatile var mode: RoomScreen = RoomScreen.FEED_PREVIEW

    /**
     * Set only by applyRoomState. Cleared by a failed enter, an exit or a close. joinImFromJson
     * throws through checkNotNull when it is null.
     */
    @JvmField @Volatile var session: LiveEnterSession? = null
    /**
     * The room the pager asked for. Its id can differ from session.roomId when the server resolved
     * another room.
     */
    @JvmField @Volatile var room: FeedRoom? = null

    /** 每次进房 / 退房递增，异步结果回来时与之比对。 */
    @JvmField val generation = AtomicInteger(0)
    /**
     * Cleared by enter, apply, exit and close. onEnterFailed stores the failure message here so
     * the snapshot carries it.
     */
    @JvmField @Volatile var pendingId: String? = null
    @JvmField @Volatile var streaming = false
    /**
     * Ticket of the newest enter, reused by joinImFromJson and rejoinIm. Exit and close clear it,
     * after which those joins return without sending an intent.
     */
    @JvmField @Volatile var enterToken: app.bridge.ImRoomIntentTicket? = null

    /**
     * Each launchEnter cancels the previous job before replacing it, so only one enter coroutine
     * is meant to run at a time.
     */
    @JvmField var enterJob: Job? = null
    @JvmField var exitJob: Job? = null

    @Volatile var feedJob: Job? = null
        private set

    var onFeedVisible: (() -> Unit)? = null
    @JvmField var onRoomVisible: (() -> Unit)? = null
    /**
     * applyRoomState calls feedView for a non-switch enter and roomView for a switch.
     */
    var feedView: ((FeedRoom, LiveEnterSession) -> Unit)? = null
    var roomView: ((FeedRoom, LiveEnterSession) -> Unit)? = null
    /**
     * Receives the buildUiState snapshot after each transition, and also when a chat-room intent
     * is still current.
     */
    @JvmField var onStateChanged: LiveContainerEventHandler? = null
    /**
     * Receives error text only: "no current feed room" or an enter failure message.
     */
    @JvmField var onRoomOpened: LiveContainerEventHandler? = null
    var onRoomClosed: (() -> Unit)? = null
    /**
     * Given !upgradedInPlace, so scrolling is toggled off when the room was upgraded in place.
     */
    @JvmField var onScrollToggle: ((Boolean) -> Unit)? = null

    /**
     * Enter pipeline run by launchEnter. It checks the generation before the HTTP fetch, after it,
     * inside the intent scope, before applying, and after the page rebind; a stale check logs and
     * returns. A null session from requestEnter becomes an IllegalStateException through
     * checkNotNull and reaches launchEnter's catch.
     */
    suspend fun enterSessionOnly(room: FeedRoom, gen: Int, isSwitch: Boolean, ticket: ImRoomIntentTicket?) {
        LiveLog.info("LiveRoomCoord", "enterRoom sessionOnly room=${room.roomId} switch=$isSwitch gen=$gen")
        // Read before any await. It only goes into the success event text.
        val streamingAtEnter = LivePlayerController.isPlaying(room.roomId)
        postUiUpdate()
        if (!checkGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_fetch")
            return
        }
        // requestEnter does a blocking HTTP call, so it runs on the IO dispatcher.
        val session = withContext(Dispatchers.IO) { checkNotNull(requestEnter(room)) }
        if (!checkGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_after_fetch")
            return
        }
        val roomId = room.roomId
        // Publishes only if the coordinator's session field is this very object, compared by
        // identity.
        val onJoined = { if (this.session === session) onStateChanged?.invoke(buildUiState()) }
        // Yields null when the enter is stale or no ticket was given, else the intent's Boolean.
        // The lambda lets sendRoomIntent re-check currency itself.
        val joined: Boolean? = coroutineScope {
            if (!checkGeneration(gen, roomId)) {
                null
            } else {
                SdkRuntime.sendRoomIntent(
                    ticket ?: return@coroutineScope null,
                    session.imAppKey, session.imUserId, session.imToken, session.imExpireAt.toInt(), session.imChannel,
                    { checkGeneration(gen, roomId) },
                ).also { if (it) onJoined() }
            }
        }
        // Only null stops here. A refused intent (false) still goes on to apply the room.
        if (joined == null) return
        // The server may resolve a different room_id than the one requested. The pager still
        // shows the requested room, so it is checked against that id.
        if (!checkGeneration(gen, room.roomId)) {
            logStaleEnter(gen, session.roomId, "session_only_before_apply")
            return
        }
        // Uses the resolved session id, so the access state lands on the server's room id.
        applyAccessGate(session.roomId, session.liveAccess, session.liveAccessResolved)
        // A room with no stream of its own (the placeholder of an enter by id) plays the session's.
        if (!room.hasCredentials()) RoomEnterAction(room, this, true, session, null).invokeSuspend(Unit)
        // Page changes run on the main dispatcher. The current page rebinds only when the pager
        // still shows this room.
        withContext(Dispatchers.Main) {
            // Its page takes the session's stream too, so that the page shows it as any page's room.
            if (!room.hasCredentials()) pageController.setPagerRooms(pageController.currentIndex, pageController.rooms.map {
                if (it.roomId == room.roomId) it.copy(hostUid = session.hostUid, rtcChannel = session.rtcChannel, rtcToken = session.rtcToken, rtcTokenUid = session.rtcUid) else it
            })
            if (pageController.currentRoom()?.roomId == room.roomId) pageController.rebindCurrent(false)
        }
        if (!checkGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_resync")
            return
        }
        // Passes true as streamingAtEnter. Whether the player already plays the room becomes
        // upgradedInPlace: a playing room keeps its page and only rebinds, otherwise showRoom
        // runs.
        applyRoomState(room, session, isSwitch, true, LivePlayerController.isPlaying(room.roomId))
        pageController.logEvent("coord_session_only_ok", room.roomId, session.roomId, "switch=$isSwitch streamingAtEnter=$streamingAtEnter")
        val enteredRoomId = session.roomId
        val message = "COORD_ENTER room=$enteredRoomId switch=$isSwitch upgradedInPlace=true t=${SystemClock.elapsedRealtime()}"
        if (LiveLog.debugEnabled) {
            LiveLog.debug("FeedAccept", message)
        }
        LiveLog.info("LiveRoomCoord", "ROOM sessionOnly ready room=${session.roomId} switch=$isSwitch gen=$gen")
    }

    /**
     * Success needs code 0 and an HTTP status in 200..299. A missing code reads as -1 and fails; a
     * missing _httpStatus reads as 200. Success without a data object returns null. Any other
     * reply throws LiveException.
     */
    fun requestEnter(room: FeedRoom): LiveEnterSession? {
        val http = SdkRuntime.http()
        val roomId = room.roomId
        val response = http.request("POST", "/room/api/v1/rooms/$roomId/enter", body = JSONObject())
        val code = response.optInt("code", -1)
        val httpStatus = response.optInt("_httpStatus", 200)
        if (code == 0 && httpStatus in 200 until 300) {
            val data = response.optJSONObject("data") ?: return null
            // A positive room_id replaces the requested id, so data room_id 812 gives "812". A
            // value of 0 or a missing key keeps room.roomId.
            val resolvedRoomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: roomId
            val rtcChannelRaw = data.optString("rtc_channel")
            // A blank rtc_channel or rtc_token falls back to the feed room's own value.
            val rtcChannel = if (rtcChannelRaw.isBlank()) room.rtcChannel else rtcChannelRaw
            val rtcTokenRaw = data.optString("rtc_token")
            val rtcToken = if (rtcTokenRaw.isBlank()) room.rtcToken else rtcTokenRaw
            val rtcTokenUid = data.optInt("rtc_token_uid", room.rtcUid)
            // Takes the first positive of rtc_host_uid and host_rtc_uid, else 0.
            val hostRtcUid = LiveFeedRepo.readInt("rtc_host_uid", data).takeIf { it > 0 }
                ?: LiveFeedRepo.readInt("host_rtc_uid", data).takeIf { it > 0 }
                ?: 0
            val im = data.optJSONObject("im")

            // Group id chain: im_group_id, then im_channel, then im.chatroom_id. After that it
            // uses the resolved room id, but only when the reply has no chat object; with a chat
            // object it stays blank.
            var imGroupId = data.optString("im_group_id")
            if (imGroupId.isBlank()) {
                imGroupId = data.optString("im_channel")
                if (imGroupId.isBlank()) {
                    imGroupId = im?.optString("chatroom_id") ?: ""
                    if (imGroupId.isBlank()) {
                        imGroupId = if (data.optJSONObject("chat") == null) resolvedRoomId else ""
                    }
                }
            }
            val sessionId = data.optLong("session_id", 0L)

            // The first non-blank of five app key spellings, top-level keys first, then those
            // inside im.
            var imAppKey = data.optString("im_app_key")
            if (imAppKey.isBlank()) {
                imAppKey = data.optString("appkey")
                if (imAppKey.isBlank()) {
                    imAppKey = data.optString("app_key")
                    if (imAppKey.isBlank()) {
                        imAppKey = im?.optString("appkey") ?: ""
                        if (imAppKey.isBlank()) {
                            imAppKey = im?.optString("app_key") ?: ""
                        }
                    }
                }
            }

            // 数字或字符串形式的用户 id 都接受，JSON null 视为缺失
            var imUserId = data.opt("im_user_id")?.toString()?.takeIf { it != "null" } ?: ""
            // Each later key is tried only while the id so far is blank.
            if (imUserId.isBlank()) {
                imUserId = data.opt("userId")?.toString()?.takeIf { it != "null" } ?: ""
            }
            if (imUserId.isBlank()) {
                imUserId = data.opt("user_id")?.toString()?.takeIf { it != "null" } ?: ""
            }
            if (imUserId.isBlank()) {
                imUserId = im?.opt("userId")?.toString()?.takeIf { it != "null" } ?: ""
            }
            if (imUserId.isBlank()) {
                imUserId = im?.opt("user_id")?.toString()?.takeIf { it != "null" } ?: ""
            }

            // im_token first, then im.token.
            var imToken = data.optString("im_token")
            if (imToken.isBlank()) {
                imToken = im?.optString("token") ?: ""
            }
            // Read only from the im object, so it is 0 when im is missing.
            val imExpireAt = im?.optLong("expire_at", 0L) ?: 0L
            val chat = PresetFeedParser.parse(data.optJSONObject("chat"))
            val tokenExpireAt = data.optLong("token_expire_at", 0L)
            val onlineCount = data.optInt("online_count", 0)
            val playbackSessionId = data.optLong("playback_session_id", 0L)

            val accessJson = data.optJSONObject("live_access")
            // With no live_access object the room is treated as free, allowed and finally allowed,
            // with an empty offer.
            val liveAccess = if (accessJson == null) {
                LiveAccessState("free", true, true, false, false, 0L, false, 0, 0, 0, "free_app", "none", LiveAccessOffer(0L, "CNY", 0, ""))
            } else {
                // Snake-case key first, then camelCase. Any mode other than "paid" becomes "free".
                val accessMode = accessJson.optString("access_mode", accessJson.optString("accessMode", "free"))
                    .takeIf { it == "paid" } ?: "free"
                // Without an explicit allowed flag, free rooms are allowed and paid ones are not.
                val allowed = if (accessJson.has("allowed")) accessJson.optBoolean("allowed") else accessMode == "free"
                // final_allowed, then finalAllowed, and otherwise it copies allowed.
                val finalAllowed = when {
                    accessJson.has("final_allowed") -> accessJson.optBoolean("final_allowed")
                    accessJson.has("finalAllowed") -> accessJson.optBoolean("finalAllowed")
                    else -> allowed
                }
                val offer = accessJson.optJSONObject("offer")
                // Each offer field tries snake-case, then camelCase, then a default; a missing
                // offer gives 0, "CNY", 0 and "".
                val priceMinor = if (offer != null) offer.optLong("price_minor", offer.optLong("priceMinor", 0L)) else 0L
                val currency = if (offer != null) offer.optString("currency", "CNY") else "CNY"
                val durationDays = if (offer != null) offer.optInt("duration_days", offer.optInt("durationDays", 0)) else 0
                val durationText = if (offer != null) offer.optString("duration_text", offer.optString("durationText", "")) else ""
                LiveAccessState(
                    accessMode, allowed, finalAllowed,
                    accessJson.optBoolean("entitled", false),
                    accessJson.optBoolean("permanent", false),
                    accessJson.optLong("entitlement_expire_at", accessJson.optLong("entitlementExpireAt", 0L)),
                    accessJson.optBoolean("ticket_exempt", accessJson.optBoolean("ticketExempt", false)),
                    accessJson.optInt("daily_free_sec", accessJson.optInt("dailyFreeSec", 0)),
                    accessJson.optInt("used_sec", accessJson.optInt("usedSec", 0)),
                    accessJson.optInt("remaining_sec", accessJson.optInt("remainingSec", 0)),
                    accessJson.optString("reason", ""),
                    accessJson.optString("next_action", accessJson.optString("nextAction", "none")),
                    LiveAccessOffer(priceMinor, currency, durationDays, durationText),
                )
            }
            // Tells a non-null live_access in the reply apart from the free default built above; a
            // JSON null counts as absent.
            val hasLiveAccess = data.has("live_access") && !data.isNull("live_access")
            return LiveEnterSession(
                resolvedRoomId, sessionId, rtcChannel, rtcToken, rtcTokenUid, hostRtcUid,
                imGroupId, imAppKey, imUserId, imToken, imExpireAt, chat,
                tokenExpireAt, onlineCount, playbackSessionId, liveAccess, hasLiveAccess,
            )
        }
        // A blank server message becomes "enter failed code=N".
        var message = response.optString("message")
        if (message.isBlank()) {
            message = "enter failed code=$code"
        }
        // Only code 6002 is reported to diagnostics as an enter rejection.
        if (code == 6002) {
            Diagnostics.reportError(code, "enter_api_reject", roomId, "msg=$message")
        }
        // The thrown code is the server code, or the HTTP status when the server said 0. For
        // example, code 0 with status 503 throws 503.
        throw LiveException(if (code == 0) httpStatus else code, message)
    }

    /**
     * Failures such as requireGift throwing are swallowed by runCatching. The clear itself runs
     * later on the gift handler.
     */
    fun postUiUpdate() {
        runCatching {
            val gift = SdkRuntime.requireGift()
            gift.handler.post { gift.clear() }
        }
    }

    /**
     * Without access info it only warns and leaves the pager's access state as it was; otherwise
     * it updates the pager on main.
     */
    suspend fun applyAccessGate(roomId: String, access: LiveAccessState, hasAccessInfo: Boolean) {
        if (!hasAccessInfo) {
            LiveLog.warn("LiveRoomCoord", "ROOM access media gate unresolved room=$roomId", null)
            return
        }
        withContext(Dispatchers.Main) {
            pageController.updateAccess(roomId, access)
        }
        LiveLog.info("LiveRoomCoord", "ROOM access media gate room=$roomId blocked=${!access.finalAllowed} action=${access.nextAction}")
    }

    /**
     * Throws when the SDK config is missing. With seamlessEnter off it launches a forced exit and
     * refuses. A non-switch enter of the room already entered is dropped, while a switch always
     * passes.
     */
    fun canEnterRoom(roomId: String, isSwitch: Boolean): Boolean {
        val config = SdkRuntime.config ?: throw IllegalStateException("LiveSDK is not initialized")
        if (!config.seamlessEnter) {
            SdkRuntime.mainScope.launch { exitToFeed(false, true, true) }
            return false
        }
        if (!isSwitch && isInRoom(roomId)) {
            LiveLog.info("LiveRoomCoord", "enterRoom ignored — already in room=$roomId")
            val message = "COORD_ENTER_DROPPED room=$roomId reason=already_in_room t=${SystemClock.elapsedRealtime()}"
            // Both branches refuse; the debug line is written only when debug logging is on.
            if (!LiveLog.debugEnabled) {
                return false
            }
            LiveLog.debug("FeedAccept", message)
            return false
        }
        return true
    }

    /**
     * Fields are set before the pager moves and before callbacks run, so the first snapshot
     * already shows ROOM and LIVE_ROOM.
     */
    fun applyRoomState(room: FeedRoom, session: LiveEnterSession, isSwitch: Boolean, streamingAtEnter: Boolean, upgradedInPlace: Boolean) {
        this.streaming = streamingAtEnter
        this.room = room
        this.session = session
        state = LiveMode.ROOM; mode = RoomScreen.LIVE_ROOM
        pendingId = null
        val pagerRoomId = pageController.currentRoom()?.roomId
        // Moves only when the pager is not already on the room, which avoids a needless page
        // change.
        if (pagerRoomId != room.roomId) pageController.moveToRoom(room.roomId)
        pageController.inRoom = true
        pageController.feedPager.setScrollEnabled(true)
        onStateChanged?.invoke(buildUiState())

        (if (isSwitch) roomView else feedView)?.invoke(room, session)
        onScrollToggle?.let { it(!upgradedInPlace) }
        // 原地升级时 pager 位置不变，只在仍停留在该房间时重绑当前页
        if (upgradedInPlace) {
            if (pageController.currentRoom()?.roomId != room.roomId) return
            pageController.rebindCurrent(false)
            return
        }
        // Reached only when not upgraded in place.
        pageController.showRoom(room.roomId)
    }

    /**
     * Captures the HTTP request epoch and the IM engine's generation first, then reads session,
     * generation and ticket on main. Returns false with no ticket. Returns true only if the intent
     * is accepted, an engine exists, and awaitImJoin sees a newer join of the session's channel.
     * The currency lambda also fails once the HTTP epoch has changed.
     */
    suspend fun joinImFromJson(payload: JSONObject): Boolean {
        val epoch = SdkRuntime.http().requestEpoch
        // The engine's room generation now: this join's outcome is published under a newer one.
        val engine = SdkRuntime.currentIm()?.client
        val before = engine?.snapshot?.generation ?: 0L
        val (session, gen, ticket) = withContext(Dispatchers.Main) {
            Triple(checkNotNull(this@RoomCoordinator.session), generation.get(), enterToken)
        }
        // The pager shows the entered room, whose id the server may have resolved to another.
        val roomId = room?.roomId ?: session.roomId
        return SdkRuntime.sendRoomIntent(
            ticket ?: return false,
            session.imAppKey, session.imUserId, session.imToken, session.imExpireAt.toInt(), session.imChannel,
        ) {
            (SdkRuntime.http().requestEpoch == epoch && checkGeneration(gen, roomId)).also { current ->
                if (current) onStateChanged?.invoke(buildUiState())
            }
        } && engine != null && awaitImJoin(engine, session.imChannel, before, gen, roomId)
    }

    /** True once the engine joined [chatRoomId] after [before]; false once it refused it, or the enter is no longer current. */
    private suspend fun awaitImJoin(engine: ImRoomState, chatRoomId: String, before: Long, gen: Int, roomId: String): Boolean {
        // Polls every 50 ms until a join, a failure or staleness. With before=4, a snapshot at
        // generation 5 joined to the channel returns true, while one at generation 4 keeps
        // waiting.
        while (checkGeneration(gen, roomId)) {
            val s = engine.snapshot
            if (s.generation > before && s.joinedRoomId == chatRoomId) return true
            // A failure counts only if it is newer than before and was for this channel.
            if (s.generation > before && s.status == ImRoomStatus.FAILED && s.desiredRoomId == chatRoomId) return false
            delay(50)
        }
        return false
    }

    /**
     * Resets synchronously, and always resets the pager, unlike exitToFeed. The ticket is
     * cancelled and the generation bumped first, so in-flight steps see a stale enter before the
     * fields are cleared.
     */
    fun onRoomClosedInternal() {
        // Falls back to the pager's room, then to "".
        val endRoomId = room?.roomId ?: pageController.currentRoom()?.roomId ?: ""
        SdkRuntime.cancelTicket(endRoomId)
        enterToken = null
        generation.incrementAndGet()
        exitJob?.cancel(); exitJob = null
        enterJob?.cancel(); enterJob = null
        feedJob?.cancel(); feedJob = null
        postUiUpdate()
        state = LiveMode.FEED
        val pager = pageController.feedPager
        pager.pendingRoomId = ""; pager.lockedRoomId = ""
        pager.reset()
        mode = RoomScreen.FEED_PREVIEW
        session = null
        room = null
        streaming = false
        pendingId = null
        onStateChanged?.invoke(buildUiState())
    }

    /**
     * Logs the drop and reports the pager index, the session and RTC channel, and the pager window
     * for diagnostics.
     */
    fun logStaleEnter(gen: Int, roomId: String, stage: String) {
        LiveLog.info("LiveRoomCoord", "drop stale enter gen=$gen room=$roomId stage=$stage pager=${pageController.currentRoom()?.roomId}")
        Diagnostics.trace("COORD_ENTER_DROPPED room=$roomId reason=$stage t=${SystemClock.elapsedRealtime()}")
        val index = pageController.currentIndex
        val sessionRoomId = session?.roomId ?: ""
        val channel = SdkRuntime.requireRtc().channelId ?: ""
        val roomIds = pageController.roomIds()
        val windowDesc = Diagnostics.describeWindow(pageController.currentIndex, roomIds)
        Diagnostics.reportEvent(
            "coord_enter_stale", index, roomId, sessionRoomId, channel, gen, windowDesc,
            "stage=$stage pager=${pageController.currentRoom()?.roomId ?: ""}",
        )
    }

    /**
     * Creates a fresh ticket for each accepted enter.
     */
    fun enterRoom(room: FeedRoom, isSwitch: Boolean, keepFeed: Boolean) {
        val id = room.roomId
        if (!canEnterRoom(id, isSwitch)) return
        launchEnter(room, isSwitch, keepFeed, SdkRuntime.createTicket(id))
    }

    /**
     * Enter as live_joinRoom asks for it: a user-initiated enter while in a room is a switch. The
     * session-only enter never waits, so [skipWaitIfIndicated] changes nothing here.
     */
    fun enterRoom(room: FeedRoom, userInitiated: Boolean, skipWaitIfIndicated: Boolean, ticket: ImRoomIntentTicket?) {
        // It is a switch only when user-initiated while already in ROOM. A given ticket is reused;
        // otherwise a new one is created.
        val isSwitch = userInitiated && state == LiveMode.ROOM
        if (!canEnterRoom(room.roomId, isSwitch)) return
        launchEnter(room, isSwitch, false, ticket ?: SdkRuntime.createTicket(room.roomId))
    }

    /**
     * Enter after the pager settled on [room]: a user's settle switches rooms and keeps the feed,
     * a cold start enters without switching.
     */
    fun enterSettledRoom(room: FeedRoom, userInitiated: Boolean, coldStart: Boolean) =
        enterRoom(room, userInitiated && !coldStart, true)

    /**
     * Enters the room the feed shows now (launched on the main scope). With no current room the
     * opener is told "no current feed room"; the room already entered is not entered again.
     * (Its decompiled body is EnterCurrentFeedRoomLambda.java, kept out of the build.)
     */
    fun enterCurrentFeedRoom() {
        SdkRuntime.mainScope.launch {
            val current = pageController.currentRoom()
            if (current == null) {
                onRoomOpened?.invoke("no current feed room")
                return@launch
            }
            if (isInRoom(current.roomId)) {
                LiveLog.log("LiveRoomCoord", "enterCurrentFeedRoom ignored — already in ${current.roomId}")
                return@launch
            }
            enterRoom(current, false, true)
        }
    }

    /**
     * live_switchRoom: moves the feed by [delta] rooms and settles there as a swipe does, so in a
     * room the settle enters the new room (setCurrentIndex alone only aligns the pager).
     */
    fun selectPage(delta: Int) {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            pageController.getRoomAtOffset(delta)
        }
    }

    /** live_setAccessBlocked: the feed room's promoted (enabled) flag follows the media gate. */
    fun updateFeedRoom(roomId: String, promoted: Boolean) = pageController.setRoomPromoted(roomId, promoted)

    /**
     * live_restoreRecommendFeed: back to the recommend feed with its preview (the body of the
     * decompiled ShowRoomCoroutine, which stays out of the build).
     */
    fun startFeedRefresh() {
        SdkRuntime.mainScope.launch(Dispatchers.Main) { pageController.restoreRecommendNav(true) }
    }

    /**
     * Stores the ticket and bumps the generation before cancelling the old job, so the old
     * coroutine fails its next check even if it has not yet noticed the cancellation. Only
     * IllegalStateException is caught and turned into onEnterFailed on main.
     */
    fun launchEnter(room: FeedRoom, isSwitch: Boolean, keepFeed: Boolean, ticket: app.bridge.ImRoomIntentTicket?) {
        enterToken = ticket
        val myGen = generation.incrementAndGet()
        enterJob?.cancel()
        pendingId = null

        enterJob = SdkRuntime.mainScope.launch {
            try {
                enterSessionOnly(room, myGen, isSwitch, ticket)
            } catch (e: IllegalStateException) {
                // A refused enter (LiveException, or no "data"): see onEnterFailed.
                withContext(Dispatchers.Main) { onEnterFailed(room, myGen, e.message ?: "enter failed") }
            }
        }
    }

    /**
     * The enter of [room] failed: while it is still the newest, the room stays on the error
     * screen with no session (the snapshot's errorMessage tells why, and a settle on it enters
     * again), nothing plays under it, and the opener hears the message.
     */
    fun onEnterFailed(room: FeedRoom, gen: Int, message: String) {
        // A failure of an outdated enter is dropped. An enter launched as gen 7 that fails after
        // another enter made it 8 changes nothing.
        if (gen != generation.get()) return
        LiveLog.warn("LiveRoomCoord", "enterRoom failed room=${room.roomId} gen=$gen: $message", null)
        // state is left as it was. With session null, isInRoom is false, so a later enter of the
        // same room passes canEnterRoom.
        this.room = room; session = null
        mode = RoomScreen.ERROR; pendingId = message
        roomTracker.stop()
        onStateChanged?.invoke(buildUiState())
        onRoomOpened?.invoke(message)
    }

    /**
     * Does nothing when already FEED unless forced; canEnterRoom forces it. The ticket cancel,
     * generation bump and job cancels happen at once, and the fields reset later on main. keepFeed
     * false also resets the pager.
     */
    fun exitToFeed(userInitiated: Boolean, keepFeed: Boolean, force: Boolean) {
        if (state == LiveMode.FEED && !force) { LiveLog.info("LiveRoomCoord", "exitToFeed ignored — already FEED") ; return }
        val exitRoomId = room?.roomId ?: pageController.currentRoom()?.roomId ?: ""
        SdkRuntime.cancelTicket(exitRoomId); enterToken = null
        generation.incrementAndGet()
        exitJob?.cancel(); exitJob = null
        enterJob?.cancel()
        feedJob?.cancel()
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            // Enter steps still running already fail their checks, because the generation was
            // bumped before this launch.
            state = LiveMode.FEED; mode = RoomScreen.FEED_PREVIEW
            session = null; room = null
            streaming = false; pendingId = null
            postUiUpdate()
            if (!keepFeed) {
                val pager = pageController.feedPager
                pager.pendingRoomId = ""; pager.lockedRoomId = ""
                pager.reset()
            }
            onStateChanged?.invoke(buildUiState())
        }
    }

    fun isInRoom(roomId: String): Boolean {
        if (state == LiveMode.ROOM) {
            if (room?.roomId == roomId && session != null && mode == RoomScreen.LIVE_ROOM) {
                return true
            }
        }
        return false
    }

    /**
     * True when gen is current and the pager is on roomId, or when the pager has no current room.
     * With gen 5 current and the pager on "A", room "A" passes and room "B" fails.
     */
    fun checkGeneration(gen: Int, roomId: String): Boolean {
        if (gen != generation.get()) return false
        val pagerRoomId = pageController.currentRoom()?.roomId ?: return true
        return pagerRoomId == roomId
    }

    /** The name the parallel-enter step uses for [checkGeneration]. */
    fun isCurrentGeneration(gen: Int, roomId: String): Boolean = checkGeneration(gen, roomId)

    /**
     * With a chat object whose mode is not "live", or with any blank credential, it returns
     * without joining. With no chat object it goes on, uses tokenExpireAt narrowed to Int, and
     * joins the session's room id when the group id is blank. A missing ticket returns early; a
     * refused intent only logs a warning.
     */
    suspend fun joinIm(
        session: LiveEnterSession, gen: Int,
        roomId: String, ticket: app.bridge.ImRoomIntentTicket?,
    ) {
        val userId = session.imUserId
        val token = session.imToken
        val groupId = session.imChannel
        val chat = session.chat
        if (chat != null && (chat.mode != "live" || token.isBlank() || userId.isBlank() || groupId.isBlank())) {
            return
        }
        val expireAt = (if (chat == null) session.tokenExpireAt else session.imExpireAt).toInt()
        val targetGroupId = if (groupId.isBlank()) session.roomId else groupId
        val joined = SdkRuntime.sendRoomIntent(
            ticket ?: return,
            session.imAppKey, userId, token, expireAt, targetGroupId,
        ) {
            checkGeneration(gen, roomId).also { if (it) onStateChanged?.invoke(buildUiState()) }
        }
        if (!joined) {
            LiveLog.warn("LiveRoomCoord", "IM join pending — waiting for credentials room=${session.roomId}", null)
        }
    }

    /**
     * Rebinds the current page on main.
     */
    fun onFeedVisibleInternal() {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            pageController.rebindCurrent(false)
        }
    }

    /**
     * Joins only while the active session's id equals roomId. The generation check is made against
     * the pager room's id.
     */
    suspend fun rejoinIm(roomId: String) {
        val current = withContext(Dispatchers.Main) {
            val active = session
            if (active == null || active.roomId != roomId) null else Triple(active, generation.get(), enterToken)
        }
        if (current != null) {
            joinIm(current.first, current.second, room?.roomId ?: roomId, current.third)
        }
    }

    /**
     * A blank id focuses the snapshot's room: the session's id, then the room's, then the pager's.
     */
    fun focusRoom(roomId: String, smooth: Boolean) {
        val target = if (roomId.isBlank()) buildUiState().roomId else roomId
        pageController.focus(target, smooth)
    }

    /**
     * The source id prefers the session, then the room, then the pager. RTC counts as joined only
     * when joined to that id. Capabilities are ALL only in ROOM outside ERROR.
     */
    fun buildUiState(): LiveContainerSnapshot {
        val srcId = session?.roomId ?: room?.roomId ?: pageController.currentRoom()?.roomId ?: ""
        return LiveContainerSnapshot(
            state, mode, srcId,
            SdkRuntime.requireRtc().joined && SdkRuntime.requireRtc().joinedRoomId == srcId,
            if (state == LiveMode.ROOM && mode != RoomScreen.ERROR) LiveRoomCapabilities.ALL else LiveRoomCapabilities.NONE,
            session, streaming, pendingId, generation.get(),
            pageController.source.currentId(),
        )
    }

    /**
     * Page index changes are forwarded only in ROOM.
     */
    fun onPageIndexChanged(index: Int) {
        if (state != LiveMode.ROOM) return
        pageController.selectIndex(index)
    }
}
