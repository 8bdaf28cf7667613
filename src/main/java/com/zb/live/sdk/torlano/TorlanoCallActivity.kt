package com.zb.live.sdk.torlano

import android.Manifest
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import call.AnchorIds
import app.torlano.call.BackPressCallback
import app.torlano.call.CallActionHandler
import call.CallLifecycleCallbacks
import app.torlano.call.CallSession
import app.torlano.call.CallStateTracker
import app.torlano.call.CallWebViewClient
import call.SessionDefaults
import call.SoundCallback
import callbacks.ActivityCallback
import callbacks.LayoutCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import org.json.JSONObject
import app.bridge.SdkRuntime
import tasks.ActivityTask

/**
 * Only one instance runs a call at a time. currentActivity and pendingSession are shared through
 * the companion.
 */
internal class TorlanoCallActivity : AppCompatActivity() {
    private lateinit var session: CallSession
    private lateinit var web: LiveWebView
    private lateinit var bridge: LiveBridge
    private lateinit var local: TextureView
    private lateinit var remote: TextureView
    private var finishing = false
    private var insets: Map<String, Int> =
        mapOf(
            "top" to 0,
            "right" to 0,
            "bottom" to 0,
            "left" to 0,
        )
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callController =
        CallStateTracker(
            SoundCallback(this, 0),
            SoundCallback(this, 1),
            ::soundError,
        )

    private val pendingCallbacks = LinkedHashSet<() -> Unit>()
    private val permissionRunner = ActivityTask(25, this)

    private val lifecycleCallbacks = CallLifecycleCallbacks(this)

    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            val callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
            val granted = result.all { it.value }
            if (granted) {
                callbacks.forEach { it() }
            } else {
                finishing = true
                session.fail("需要录音和摄像头权限才能发起通话")
                finish()
            }
        }

    private fun soundError(e: Exception) {
        // callController is built at construction, so a sound error can arrive before session is
        // assigned.
        if (::session.isInitialized) {
            session.report("call_sound_failed", mapOf("message" to e.message))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callStarted = false
        // A handed-over session is taken once and cleared, so a later launch cannot pick it up
        // again.
        val prepared = pendingSession
        pendingSession = null
        val current = currentActivity.get()
        // If another live instance already exists, it keeps the call. This one releases the
        // session it was handed and closes.
        if (current != null && current !== this && !current.isDestroyed) {
            prepared?.release()
            finish()
            return
        }
        currentActivity = WeakReference(this)

        val authState = SdkRuntime.runCatching { requireAuth() }
        if (authState.isFailure) {
            prepared?.release()
            // Both the button and cancelling the dialog close the screen.
            MaterialAlertDialogBuilder(this)
                .setMessage("登录状态需要恢复，请返回后重新打开密聊")
                .setPositiveButton("返回") { _, _ -> finishing = true; finish() }
                .setOnCancelListener { finishing = true; finish() }
                .create()
                .show()
            return
        }

        val anchorId = intent.getStringExtra("anchorId").orEmpty()
        val kind = intent.getStringExtra("kind").orEmpty()
        // Reject a bad anchor id or any kind other than voice or video before touching the window
        // or creating a session.
        if (!AnchorIds.isValid(anchorId) || kind !in setOf("voice", "video")) {
            prepared?.release()
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // FLAG_SECURE keeps the call screen out of screenshots and screen recording.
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
            // The insets and layout listeners can fire before the preview exists or before root is
            // measured.
            if (!::local.isInitialized || root.width == 0) {
                return
            }
            // Example: width 1080 px at density 3 gives 360 dp, which stays inside 320..430. 360 /
            // 390 * 3 ≈ 2.77, so the preview is 332×476 px with a 155 px top offset and a 44 px
            // right margin.
            val scale = (root.width / density).coerceIn(320.0f, 430.0f) / 390.0f * density
            local.layoutParams =
                FrameLayout.LayoutParams((120 * scale).toInt(), (172 * scale).toInt(), Gravity.TOP or Gravity.END).apply {
                    // topInset is in pixels, unlike the dp values stored in insets.
                    topMargin = topInset + (56 * scale).toInt()
                    rightMargin = (16 * scale).toInt()
                }
            local.invalidateOutline()
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            topInset = bars.top
            // Pixel insets are divided by density and truncated to whole dp.
            insets =
                mapOf(
                    "top" to (bars.top / density).toInt(),
                    "right" to (bars.right / density).toInt(),
                    "bottom" to (bars.bottom / density).toInt(),
                    "left" to (bars.left / density).toInt(),
                )
            layoutLocal()
            windowInsets
        }

        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutLocal() }

        remote = TextureView(this)
        local =
            TextureView(this).apply {
                visibility = View.GONE
                clipToOutline = true
                outlineProvider =
                    object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // Corner radius is 20 dp. layoutLocal calls invalidateOutline after
                            // resizing so the clip follows the new size.
                            outline.setRoundRect(0, 0, view.width, view.height, 20f * view.resources.displayMetrics.density)
                        }
                    }
            }
        // Add order sets stacking: remote video at the bottom, then the local preview, then the
        // page on top.
        root.addView(remote, FrameLayout.LayoutParams(-1, -1))
        root.addView(local)

        web = LiveWebView(this, null)
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        val preparedSession =
            if (prepared != null) {
                prepared
            } else {
                CallSession(
                    this,
                    anchorId,
                    kind,
                    SessionDefaults.primary,
                    SessionDefaults.secondary,
                    JSONObject(intent.getStringExtra("presentation") ?: "{}"),
                )
            }
        session = preparedSession
        val engineFactory = ActivityCallback(7, this)
        val onStateChanged = LayoutCallback(5, this, root)
        // A session handed to this screen must not have started or ended already.
        if (preparedSession.started || preparedSession.ended) {
            throw IllegalStateException("通话已开始或结束")
        }
        preparedSession.engineFactory = engineFactory
        preparedSession.onStateChanged = onStateChanged
        // 注册 JS 接口，H5 通过 window.NativeBridge 调用原生
        val handler = CallActionHandler(this)
        bridge = LiveBridge(web, handler)
        web.removeJavascriptInterface("NativeBridge")
        web.addJavascriptInterface(bridge, "NativeBridge")
        SdkRuntime.activityRegistry.register(this, true)
        web.settings.setAllowFileAccessFromFileURLs(true)
        web.settings.setAllowUniversalAccessFromFileURLs(false)
        web.webViewClient = CallWebViewClient(this)
        web.loadUrl("file:///android_asset/live_h5/index.html#/1v1/call")

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        // Forces an insets pass now that the views exist, so the preview gets the real top inset.
        ViewCompat.requestApplyInsets(root)

        // A handed-over session starts at once. A new one starts only from the permission
        // callback, and camera is requested only for video.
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
            permissionLauncher.launch(permissions)
        }
    }

    override fun onDestroy() {
        SdkRuntime.activityRegistry.unregister(this)
        // Playback is marked finished and stopped before the session and page are torn down.
        callController.finished = true
        callController.player.released = true
        callController.player.refresh()
        callController.updatePlayback()

        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)

        // Drops queued main-thread work so nothing runs after teardown.
        mainHandler.removeCallbacksAndMessages(null)
        if (::session.isInitialized) {
            session.release()
        }
        if (::web.isInitialized) {
            web.stopLoading()
            // The page is blanked and emptied before the WebView is destroyed.
            web.loadUrl("about:blank")
            web.removeAllViews()
            web.destroy()
        }
        // The reference is cleared only if it still points to this instance.
        if (currentActivity.get() === this) {
            currentActivity.clear()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Once the call is finished, pausing leaves playback untouched.
        if (!callController.finished) {
            callController.resumed = false
            callController.player.active = false
            callController.player.refresh()
            callController.updatePlayback()
        }
        super.onPause()
        // 检测屏幕锁定，锁屏即结束通话
        if (::session.isInitialized) {
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Locking the screen ends the call as a failure.
            if (km.isKeyguardLocked) {
                session.fail("屏幕已锁定，通话已结束")
                return
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // No playback is restarted after the call has finished.
        if (callController.finished) return
        callController.resumed = true
        callController.player.active = true
        callController.player.refresh()
    }

    companion object {
        @JvmField
        var callStarted = false

        @JvmField
        var inCall = false

        @JvmField
        var pendingSession: CallSession? = null

        @JvmField
        var currentActivity: WeakReference<TorlanoCallActivity?> = WeakReference(null)
    }
}
