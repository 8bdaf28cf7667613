/*
 * Hosts one call screen: a full-screen remote TextureView, a small rounded local preview
 * TextureView, and a LiveWebView page drawn above both that reaches native code through a
 * LiveBridge exposed as NativeBridge. onCreate lets only one live instance through, which it
 * tracks by a weak reference in the companion. It requires auth and checks the anchorId and kind
 * extras. It then either adopts and starts a prepared CallSession from the companion, or builds a
 * new session and starts it after the needed permissions are granted. Sound from stateTracker runs
 * only while the screen is resumed and is stopped for good in onDestroy, which also releases the
 * session and tears down the page.
 */
package com.zb.live.sdk.torlano

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.torlano.call.ActivityTracker
import app.torlano.call.BackPressCallback
import app.torlano.call.CallActionHandler
import app.torlano.call.CallStates
import app.torlano.call.CallSession
import app.torlano.call.CallStateTracker
import app.torlano.call.CallWebViewClient
import app.torlano.call.KindLambda
import app.torlano.call.SoundPlayerFactory
import datastore.DispatchLambda
import datastore.ActionLambda
import android.app.AlertDialog
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import org.json.JSONObject
import app.bridge.SdkRuntime
import app.dispatch.DispatchTask
import app.torlano.call.TorlanoCallLauncher
import tasks.ActivityTask

internal class TorlanoCallActivity : ComponentActivity() {
    /**
     * Assigned in onCreate only after the auth and extras checks pass, so soundError and onPause
     * test isInitialized before using it.
     */
    lateinit var session: CallSession
    lateinit var web: LiveWebView
    lateinit var bridge: LiveBridge
    lateinit var local: TextureView
    lateinit var remote: TextureView
    /**
     * Set to true right before finish() on permission denial and on dismissal of the auth dialog.
     */
    @JvmField var finishing = false
    /**
     * Keys top/right/bottom/left in dp, all 0 until the first insets pass; each pass replaces the
     * whole map.
     */
    @JvmField var insets: Map<String, Int> =
        mapOf(
            "top" to 0,
            "right" to 0,
            "bottom" to 0,
            "left" to 0,
        )
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sound errors go to soundError, which reports them only once a session exists.
     */
    @JvmField val stateTracker =
        CallStateTracker(
            SoundPlayerFactory(this, 0),
            SoundPlayerFactory(this, 1),
            ::soundError,
        )

    /**
     * Work queued until the permission result arrives; the result handler runs it only if every
     * permission was granted.
     */
    private val pendingCallbacks = LinkedHashSet<() -> Unit>()

    /** Activities of the app that are started now (kept by [lifecycleCallbacks]). */
    @JvmField val startedActivities = LinkedHashSet<Activity>()

    /** Set when the page asked for the state (`call_getState`). */
    @JvmField var stateRequested = false

    val handler: Handler
        get() = mainHandler

    val systemInsets: Map<String, Int>
        get() = insets

    @JvmField val permissionRunner = ActivityTask(25, this)

    /**
     * Registered on the application in onCreate and unregistered in onDestroy.
     */
    private val lifecycleCallbacks = ActivityTracker(this)

    /**
     * Registered at construction because registerForActivityResult must be called before the
     * activity is started.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            val callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
            // One denied permission is enough to fail the call.
            val granted = result.all { it.value }
            if (granted) {
                callbacks.forEach { it() }
            } else {
                finishing = true
                session.fail("需要录音和摄像头权限才能发起通话")
                finish()
            }
        }

    /** Runtime and IM events for the call screen (app.dispatch.DispatchTask kind 17). */
    fun dispatchEvent(event: String?, data: Map<String, Any?>) {
        // A null event returns without dispatching anything.
        DispatchTask(this, event ?: return, data, 17).run()
    }

    private fun soundError(e: Exception) {
        // stateTracker is built before onCreate assigns session, so an early sound error is
        // dropped instead of throwing.
        if (::session.isInitialized) {
            session.report("call_sound_failed", mapOf("message" to e.message))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callStarted = false
        // The handed-off session is taken and cleared at once, so a launch rejected below does not
        // leave it for the next instance.
        val prepared = pendingSession
        pendingSession = null
        val current = currentActivity.get()
        // A different instance that is still alive wins: this duplicate releases the session it
        // was handed and closes. A cleared or destroyed referent does not block.
        if (current != null && current !== this && !current.isDestroyed) {
            prepared?.release()
            finish()
            return
        }
        // Set before the auth check, so an instance that stops at the auth dialog still counts as
        // current until it is destroyed.
        currentActivity = WeakReference(this)

        val authState = SdkRuntime.runCatching { requireAuth() }
        if (authState.isFailure) {
            prepared?.release()
            AlertDialog.Builder(this)
                .setMessage("登录状态需要恢复，请返回后重新打开密聊")
                .setPositiveButton("返回") { _, _ -> finishing = true; finish() }
                .setOnCancelListener { finishing = true; finish() }
                .create()
                .show()
            // Returns with session, web and bridge left unset; onDestroy guards each of them.
            return
        }

        val anchorId = intent.getStringExtra("anchorId").orEmpty()
        val kind = intent.getStringExtra("kind").orEmpty()
        // Missing extras become empty strings through orEmpty; kind must be exactly voice or
        // video, so a value like audio closes the screen after releasing any prepared session.
        if (!CallStates.isPositiveInteger(anchorId) || kind !in setOf("voice", "video")) {
            prepared?.release()
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // FLAG_SECURE keeps the call out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT),
        )

        val root =
            FrameLayout(this).apply {
                setBackgroundColor(Color.rgb(5, 12, 25))
            }
        setContentView(root)

        val density = resources.displayMetrics.density
        var topInset = 0

        // 按屏宽缩放本地预览窗，贴在右上角、顶部安全区之下
        fun layoutLocal() {
            // Skipped until the preview exists and the root has been measured; the insets listener
            // and the size-change listener both call it again later.
            if (!::local.isInitialized || root.width == 0) {
                return
            }
            // Width in dp is clamped to 320–430 and scaled against 390. Example: 1080 px at
            // density 3 is 360 dp, so scale ≈ 2.769 and the preview is 332×476 px, with top margin
            // topInset+155 and right margin 44.
            val scale = (root.width / density).coerceIn(320.0f, 430.0f) / 390.0f * density
            local.layoutParams =
                FrameLayout.LayoutParams((120 * scale).toInt(), (172 * scale).toInt(), Gravity.TOP or Gravity.END).apply {
                    topMargin = topInset + (56 * scale).toInt()
                    rightMargin = (16 * scale).toInt()
                }
            local.invalidateOutline()
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // topInset stays in raw px for the preview margin, while the map holds dp values
            // truncated by toInt.
            topInset = bars.top
            insets =
                mapOf(
                    "top" to (bars.top / density).toInt(),
                    "right" to (bars.right / density).toInt(),
                    "bottom" to (bars.bottom / density).toInt(),
                    "left" to (bars.left / density).toInt(),
                )
            layoutLocal()
            // The page learns of every change; before the bridge exists it gets them on load.
            if (::bridge.isInitialized) bridge.emitEvent("system_insets", insets)
            // Insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) layoutLocal()
        }

        remote = TextureView(this)
        local =
            TextureView(this).apply {
                visibility = View.GONE
                clipToOutline = true
                outlineProvider =
                    object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // The corner radius is 20 dp, converted to px with the view's own
                            // density.
                            outline.setRoundRect(0, 0, view.width, view.height, 20f * view.resources.displayMetrics.density)
                        }
                    }
            }
        root.addView(remote, FrameLayout.LayoutParams(-1, -1))
        root.addView(local)

        web = LiveWebView(this, null)
        // Added last, so the page draws above both video views.
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        val preparedSession =
            if (prepared != null) {
                prepared
            } else {
                // A new session gets its presentation from the extra, or from an empty JSON object
                // when the extra is absent.
                CallSession(
                    this,
                    anchorId,
                    kind,
                    KindLambda.sessionNotReady,
                    KindLambda.jsonIgnored,
                    JSONObject(intent.getStringExtra("presentation") ?: "{}"),
                )
            }
        session = preparedSession
        val engineFactory = DispatchLambda(7, this)
        val onStateChanged = ActionLambda(5, this, root)
        // Throws out of onCreate: a reused session must be neither started nor ended. session is
        // already assigned here, so onDestroy would still release it.
        if (preparedSession.started || preparedSession.ended) {
            throw IllegalStateException("通话已开始或结束")
        }
        // Both hooks are set before start() is called further down.
        preparedSession.engineFactory = engineFactory
        preparedSession.onStateChanged = onStateChanged
        // 注册 JS 接口，H5 通过 window.NativeBridge 调用原生
        val handler = CallActionHandler(this)
        // The cast checks only the function type, not its parameter types.
        @Suppress("UNCHECKED_CAST")
        bridge = LiveBridge(web, handler as (String, JSONObject, (Int, String, JSONObject?) -> Unit) -> Boolean)
        // Any existing NativeBridge is removed before this bridge is added under the same name.
        web.removeJavascriptInterface("NativeBridge")
        web.addJavascriptInterface(bridge, "NativeBridge")
        SdkRuntime.activityRegistry.register(this, true)
        web.settings.setAllowFileAccessFromFileURLs(true)
        web.settings.setAllowUniversalAccessFromFileURLs(false)
        web.webViewClient = CallWebViewClient(this)
        web.loadUrl("file:///android_asset/live_h5/index.html#/1v1/call")

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        // Forces an insets pass now that the bridge exists, so the page receives system_insets.
        ViewCompat.requestApplyInsets(root)

        // A prepared session starts at once with no permission request; a new one needs the
        // microphone, plus the camera for video.
        if (prepared != null) {
            session.start()
        } else {
            val permissions =
                if (kind == "video") {
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                    )
                } else {
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                }
            pendingCallbacks.add { session.start() }
            permissionLauncher.launch(permissions)
        }
    }

    override fun onDestroy() {
        SdkRuntime.activityRegistry.unregister(this)
        // Marking the tracker finished first keeps onPause and onResume from touching the players
        // again.
        stateTracker.finished = true
        stateTracker.delayedPlayer.cancelled = true
        stateTracker.delayedPlayer.sync()
        stateTracker.stopPlayer()

        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)

        // Drops every runnable and message still queued on the main looper.
        mainHandler.removeCallbacksAndMessages(null)
        if (::session.isInitialized) {
            session.release()
        }
        if (::web.isInitialized) {
            web.stopLoading()
            // The page is replaced with a blank one before the WebView is destroyed.
            web.loadUrl("about:blank")
            web.removeAllViews()
            web.destroy()
        }
        // Cleared only if it still points here, so the reference held for a newer instance is
        // kept.
        if (currentActivity.get() === this) {
            currentActivity.clear()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Looping and delayed playback stop while paused, unless teardown already finished the
        // tracker.
        if (!stateTracker.finished) {
            stateTracker.looping = false
            stateTracker.delayedPlayer.wantPlay = false
            stateTracker.delayedPlayer.sync()
            stateTracker.stopPlayer()
        }
        super.onPause()
        // 检测屏幕锁定，锁屏即结束通话
        if (::session.isInitialized) {
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Pausing while the device is locked ends the call as failed.
            if (km.isKeyguardLocked) {
                session.fail("屏幕已锁定，通话已结束")
                return
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // After onDestroy has marked the tracker finished, resuming never restarts sound.
        if (stateTracker.finished) return
        stateTracker.looping = true
        stateTracker.delayedPlayer.wantPlay = true
        stateTracker.delayedPlayer.sync()
    }

    /**
     * Companion fields are shared by every instance in the process.
     */
    companion object : TorlanoCallLauncher() {
        @JvmField
        var callStarted = false

        @JvmField
        var inCall = false

        @JvmField
        var pendingFinish = false

        @JvmStatic
        fun handleError(activity: TorlanoCallActivity, error: Exception) = activity.soundError(error)

        @JvmField
        var pendingSession: CallSession? = null

        @JvmField
        var currentActivity: WeakReference<TorlanoCallActivity?> = WeakReference(null)
    }
}
