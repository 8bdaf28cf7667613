package app.torlano.call

import android.content.Context
import android.os.Looper
import android.util.Log
import app.scanner.ScannerApiException
import com.zb.live.sdk.torlano.TorlanoCallActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.rtc.RtcManager
import org.json.JSONObject

/**
 * One 1:1 call from this device to an anchor: the call API state, the call's RTC engine and the
 * state the call page shows. Everything runs on the main thread ([scope] is main-bound; API requests
 * switch to IO inside [ApiRequester]).
 *
 * Call API (paths under `/room/api/v1/`, parameters as the request's query, replies' `data`):
 * - `GET calls/precheck` {anchor_id, kind} → {allowed, code?, message?}
 * - `POST calls` {anchor_id, kind} → the call
 * - `GET calls/{call_id}` → the call
 * - `POST calls/{call_id}/connection` {connected} → the call
 * - `POST calls/{call_id}/hangup` {reason} → the call
 *
 * A call is {call_id, state (ringing, connecting, active, ended, rejected, timeout, cancelled),
 * rtc {app_id, channel, token, uid, expire_at (s)}}. The RTC engine is made through [engineFactory]
 * and joined once the state is connecting or active; it publishes only while active.
 */
internal class CallSession(
    context: Context,
    @JvmField val anchorId: String,
    kind: String,
    engineFactory: (CallSession) -> Any?,
    onStateChanged: (JSONObject) -> Any?,
    @JvmField val presentation: JSONObject,
) {
    @JvmField val appContext: Context = context.applicationContext ?: context
    @JvmField val mediaType: String = kind
    var engineFactory: (CallSession) -> Any? = engineFactory
    var onStateChanged: (JSONObject) -> Any? = onStateChanged

    @JvmField val session = ApiRequester()
    @JvmField val mutex = Mutex()
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Milliseconds of the wall clock (credential expiry is compared in seconds). */
    @JvmField var clock: () -> Long = System::currentTimeMillis

    @JvmField var started = false
    @JvmField var ended = false
    @JvmField var released = false
    @JvmField var joinStarted = false
    /** Set while hanging up or failing; the Kotlin helpers call it [ending]. */
    @JvmField var closing = false
    @JvmField var phase = "idle"
    @JvmField var callId = ""
    @JvmField var data = JSONObject()
    @JvmField var errorMessage: String? = null
    @JvmField var rtcSession: RtcManager? = null
    @JvmField var lastUpdateAt = 0L
    @JvmField var credentialExpireAt = 0L
    /** RTC connection as the engine reports it; the Kotlin helpers call it [connected]. */
    @JvmField var rtcConnected = false
    /** Connection state last reported to the API; the Kotlin helpers call it [peerConnected]. */
    @JvmField var lastReportedConnected = false
    /** Whether the peer is in the RTC channel (joined true, offline false). */
    @JvmField var peerMuted = false
    @JvmField var peerCameraOff = false
    @JvmField var cameraOn = true
    @JvmField var micOn = true
    private var hangupReason = ""
    private var pollJob: Job? = null

    var ending: Boolean
        get() = closing
        set(value) {
            closing = value
        }

    var connected: Boolean
        get() = rtcConnected
        set(value) {
            rtcConnected = value
        }

    var peerConnected: Boolean
        get() = lastReportedConnected
        set(value) {
            lastReportedConnected = value
        }

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (started || ended || released) return
        started = true
        phase = "dialing"
        notifyState()
        scope.launch { SessionDataSender(this@CallSession).run() }
        scope.launch { CallStatusWatchdog(this@CallSession).watch(this) }
    }

    /** Asks the API whether this anchor can be called now; throws the API's refusal. */
    suspend fun checkCanStart() {
        val result = session.request("GET", "calls/precheck", JSONObject().put("anchor_id", anchorId).put("kind", mediaType))
        if (!result.optBoolean("allowed", true)) {
            throw ScannerApiException(result.optInt("code", 400), 0, result.optString("message").ifBlank { "暂时无法发起通话" })
        }
    }

    /** Places the call; runs under [mutex]. A failure ends the call as failed. */
    suspend fun dial() {
        joinStarted = true
        try {
            if (!session.isCurrent()) throw IllegalStateException("登录账号已变更，通话已结束")
            val call = session.request("POST", "calls", JSONObject().put("anchor_id", anchorId).put("kind", mediaType))
            // Hung up or released while the request was in flight: the call it created is hung up.
            if (isCallEnded() || released) {
                callId = call.optString("call_id")
                if (callId.isNotEmpty()) hangUp()
                scope.cancel()
                return
            }
            applyCallData(call)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stopMedia(reason = e.message ?: "无法发起通话")
            if (callId.isNotEmpty()) hangUp()
            finishCall("failed")
        }
    }

    /** Applies a call object from the API: id, state, credentials, and the RTC join once connecting. */
    fun applyCallData(call: JSONObject) {
        data = call
        call.optString("call_id").takeIf { it.isNotEmpty() }?.let { callId = it }
        call.optString("state").takeIf { it.isNotEmpty() }?.let { phase = it }
        lastUpdateAt = clock()
        val rtc = call.optJSONObject("rtc")
        if (rtc != null) credentialExpireAt = rtc.optLong("expire_at", credentialExpireAt)
        if (phase in CallStates.ENDED_STATES) {
            finishCall(phase)
            return
        }
        if (rtc != null && rtcSession == null && (phase == "connecting" || phase == "active") && !closing && !released) {
            try {
                joinRtc(rtc)
            } catch (e: Exception) {
                // A failed join ends the call rather than retrying on every poll.
                fail(e.message ?: "音视频连接失败")
                return
            }
        }
        val engine = rtcSession
        if (engine != null && phase == "active" && !engine.publishing) {
            engine.publishing = true
            engine.setLocalVideo(mediaType == "video" && cameraOn)
        }
        notifyState()
    }

    private fun joinRtc(rtc: JSONObject) {
        val engine = engineFactory(this) as? RtcManager ?: return
        rtcSession = engine
        try {
            engine.setLocalVideo(mediaType == "video" && cameraOn)
            engine.localMuted = !micOn
            engine.publishing = phase == "active"
            engine.join(rtc.optInt("uid"), rtc.optString("app_id"), rtc.optString("channel"), rtc.optString("token"), mediaType == "video")
        } catch (e: Exception) {
            rtcSession = null
            throw e
        }
    }

    fun launchPoll() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch { PollingLoop(this@CallSession).run(this) }
    }

    suspend fun pollCallStatus() {
        mutex.withLock {
            if (callId.isEmpty() || isCallEnded() || released) return
            try {
                applyCallData(session.request("GET", "calls/$callId", JSONObject()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorMessage = e.message ?: "通话状态刷新失败"
                notifyState()
            }
        }
    }

    suspend fun reportConnection(connected: Boolean) {
        val result = session.request("POST", "calls/$callId/connection", JSONObject().put("connected", connected))
        lastReportedConnected = connected
        applyCallData(result)
    }

    /** Reports the RTC connection if it differs from the reported one (ConnectionReportTask). */
    suspend fun reportConnectionState() = reportStatus()

    /** The error a failed hang-up replaced, put back when a later hang-up succeeds. */
    private var errorBeforeHangUp: String? = null
    private var hangUpFailed = false

    /** One hang-up request; errors only set [errorMessage], until a later hang-up succeeds. */
    suspend fun hangUp() {
        try {
            applyCallData(session.request("POST", "calls/$callId/hangup", JSONObject().put("reason", hangupReason)).also { if (hangUpFailed) errorMessage = errorBeforeHangUp })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!hangUpFailed) errorBeforeHangUp = errorMessage
            hangUpFailed = true
            errorMessage = e.message ?: "挂断失败"
            notifyState()
        }
    }

    /** The user ends the call (page `call_hangup`/`call_close`). */
    fun hangup(reason: String) {
        if (isCallEnded() || closing || released) return
        hangupReason = reason
        if (callId.isEmpty()) {
            stopMedia()
            finishCall("cancelled")
            // A create request in flight runs on, and dial hangs up the call it returns.
            if (!joinStarted) scope.cancel()
            return
        }
        closing = true
        notifyState()
        scope.launch { cleanupCall() }
    }

    /** Ends the call as failed: media stops at once, then up to three hang-ups are tried. */
    fun fail(reason: String) {
        if (isFinished() || closing) return
        if (reason.isNotBlank()) errorMessage = reason
        stopMedia()
        if (callId.isEmpty()) {
            finishCall("failed")
            if (!joinStarted) scope.cancel()
            return
        }
        hangupReason = reason
        closing = true
        notifyState()
        scope.launch {
            try {
                retryLoop()
            } finally {
                if (!isCallEnded()) finishCall("failed")
            }
        }
    }

    fun handleMessage(message: String) = fail(message)

    fun stopMedia(reason: String = "") {
        if (reason.isNotBlank()) errorMessage = reason
        val engine = rtcSession ?: return
        rtcSession = null
        rtcConnected = false
        try {
            engine.release()
        } catch (e: Exception) {
            track("rtc_release_failed", mapOf("message" to e.message))
        }
    }

    fun finishCall(finalPhase: String = "ended") {
        if (ended) return
        if (phase !in CallStates.ENDED_STATES) phase = finalPhase
        ended = true
        stopMedia()
        pollJob?.cancel()
        notifyState()
    }

    /** Called 10 s after the launch: a session the call screen never took is released. */
    fun onLaunchTimeout() {
        if (started || released) return
        if (TorlanoCallActivity.pendingSession === this) TorlanoCallActivity.pendingSession = null
        release()
        TorlanoCallActivity.callStarted = false
    }

    fun release() {
        if (released) return
        released = true
        stopMedia()
        if (callId.isNotEmpty() && !isCallEnded()) {
            closing = true
            scope.launch { retryLoop() }
        } else if (!joinStarted || callId.isNotEmpty()) {
            scope.cancel()
        }
    }

    fun refresh() {
        if (callId.isEmpty() || isTerminated()) return
        scope.launch { pollCallStatus() }
    }

    fun setControl(control: String, value: Boolean) {
        when (control) {
            "camera" -> {
                cameraOn = value
                rtcSession?.setLocalVideo(mediaType == "video" && value)
            }
            "mic", "microphone" -> {
                micOn = value
                rtcSession?.let {
                    it.localMuted = !value
                    it.setLocalVideo(it.localVideoEnabled)
                }
            }
            else -> throw IllegalArgumentException("不支持的通话控制")
        }
        track("call_control", mapOf("control" to control, "value" to value))
        notifyState()
    }

    /** RTC connection changes (the engine's callback). */
    fun connection(connected: Boolean) {
        track("rtc_connection", mapOf("connected" to connected, "previous_connected" to rtcConnected, "last_reported" to lastReportedConnected, "ignored" to (closing || isTerminated())))
        if (closing || isTerminated()) return
        rtcConnected = connected
        refreshState()
        scope.launch { reportStatus() }
    }

    /** The peer joined (true) or left (false) the RTC channel. */
    fun peer(present: Boolean) {
        peerMuted = present
        refreshState()
        updateUi()
    }

    fun peerCameraOff(off: Boolean) {
        if (released || closing || isTerminated() || mediaType != "video" || peerCameraOff == off) return
        peerCameraOff = off
        track("peer_camera_changed", mapOf("camera_off" to off))
        refreshState()
    }

    fun isFinished(): Boolean = ended || released

    fun isEnded(): Boolean = ended || phase in CallStates.ENDED_STATES

    fun isCallEnded(): Boolean = isEnded()

    fun isTerminated(): Boolean = isEnded() || released

    fun callInfo(): JSONObject = JSONObject().put("call_id", callId).put("anchor_id", anchorId).put("kind", mediaType)

    fun toJson(): JSONObject =
        JSONObject()
            .put("phase", phase)
            .put("kind", mediaType)
            .put("call_id", callId)
            .put("anchor_id", anchorId)
            .put("ending", closing)
            .put("ended", isEnded())
            .put("camera", cameraOn)
            .put("mic", micOn)
            .put("connected", rtcConnected)
            .put("peerPresent", peerMuted)
            .put("peerCameraOff", peerCameraOff)
            .put("error", errorMessage ?: JSONObject.NULL)
            .put("presentation", presentation)

    fun currentState(): JSONObject = toJson()

    fun notifyState() {
        if (released) return
        onStateChanged(toJson())
    }

    fun refreshState() = notifyState()

    fun updateUi() = notifyState()

    fun report(event: String, data: Map<String, Any?>) = track(event, data)

    fun track(event: String, data: Map<*, *>) {
        Log.i("TorlanoCall", "$event call=$callId $data")
    }

    fun traceRtc(event: String, data: Map<*, *>) = track(event, data)

    fun dispatch(event: String, data: Map<*, *>) = track(event, data)
}
