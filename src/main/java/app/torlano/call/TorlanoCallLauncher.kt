/*
 * Starts a call from the main thread. It validates the options, sets
 * TorlanoCallActivity.callStarted, builds the presentation JSON, waits up to 90 s for permissions
 * and rechecks that the host page is still up. It then creates a CallSession, passes it to the
 * activity through pendingSession and launches it. Any failure clears pendingSession, releases the
 * session, resets callStarted and rethrows. dispatchEvent forwards events to the showing activity,
 * and requestPermissions wraps a one-off result launcher in a coroutine.
 */
package app.torlano.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zb.live.sdk.torlano.TorlanoCallActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal fun String.isPositiveInteger(): Boolean = CallStates.isPositiveInteger(this)

open class TorlanoCallLauncher {
    suspend fun startCall(context: Context, options: JSONObject) {
        // Throws when called off the main thread, before any flag is changed.
        check(Looper.myLooper() == Looper.getMainLooper())
        val anchorId = options.optString("anchorId")
        require(anchorId.isPositiveInteger()) { "主播编号无效" }
        val kind = options.optString("kind")
        require(kind in listOf("voice", "video")) { "通话类型无效" }
        // Allows one call at a time: the flag covers the launch and the activity reference covers
        // a showing call.
        check(!TorlanoCallActivity.callStarted && TorlanoCallActivity.currentActivity.get() == null) { "正在发起或进行通话，请勿重复拨打" }
        // A ComponentActivity is needed for its activityResultRegistry and lifecycle in
        // requestPermissions.
        val host = context as? ComponentActivity ?: error("请在当前页面重新发起通话")
        TorlanoCallActivity.callStarted = true
        // Cleared so the later checks catch only a finish request made during this launch.
        TorlanoCallActivity.pendingFinish = false
        var session: CallSession? = null
        try {
            val presentation = JSONObject().apply {
                for (key in listOf("peer_nickname", "peer_avatar", "peer_cover")) put(key, options.optString(key))
                val photos = options.optJSONArray("peer_photos") ?: JSONArray()
                put("peer_photos", JSONArray(buildList {
                    // The cap applies before filtering. For example, ["a", " a ", 7, "", "b"]
                    // gives ["a", "b"].
                    for (index in 0 until minOf(photos.length(), 6)) {
                        val raw = photos.opt(index)
                        if (raw is String) raw.trim().takeIf(String::isNotEmpty)?.let(::add)
                    }
                }.distinct()))
                put("nude_chat", options.optBoolean("nude_chat"))
            }
            // A timeout throws TimeoutCancellationException, which the catch below handles like
            // any failure.
            val granted = withTimeout(90_000) { requestPermissions(host, kind) }
            check(granted) { "请允许麦克风${if (kind == "video") "和摄像头" else ""}权限后再拨打" }
            // The user may have left the page while the permission dialog was open.
            check(!TorlanoCallActivity.pendingFinish && !host.isFinishing && !host.isDestroyed && host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "页面已离开，请重新发起通话" }
            val created = CallSession(context.applicationContext, options.getString("anchorId"), kind, {}, {}, presentation)
            session = created
            // If this throws, the catch releases the session that was just created.
            created.checkCanStart()
            // Checked again, this time requiring RESUMED, right before the session is handed off.
            check(!TorlanoCallActivity.pendingFinish && !host.isFinishing && !host.isDestroyed && host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { "页面已离开，请重新发起通话" }
            TorlanoCallActivity.pendingSession = created
            val intent = Intent(context, TorlanoCallActivity::class.java)
                .putExtra("anchorId", options.getString("anchorId"))
                .putExtra("kind", options.getString("kind"))
                .putExtra("presentation", presentation.toString())
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Calls onLaunchTimeout on the main looper 10 s after the launch request.
            Handler(Looper.getMainLooper()).postDelayed({ created.onLaunchTimeout() }, 10_000)
        } catch (error: Exception) {
            // The hand-off is cleared before release so the activity can't pick up a released
            // session. callStarted is reset last so a new call is allowed.
            TorlanoCallActivity.pendingSession = null
            session?.release()
            TorlanoCallActivity.callStarted = false
            throw error
        }
    }

    fun dispatchEvent(event: String?, data: Map<String, Any?>) {
        // Does nothing when no call activity is showing.
        val activity = TorlanoCallActivity.currentActivity.get() ?: return
        // Runs on the activity's handler, in posting order.
        activity.handler.post { activity.dispatchEvent(event, data) }
    }

    suspend fun requestPermissions(activity: ComponentActivity, kind: String): Boolean {
        val permissions = if (kind == "video") arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
        // When every permission is already granted, returns without registering anything.
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) return true
        val result = CompletableDeferred<Boolean>()
        // A random key keeps concurrent requests apart. The callback rechecks the actual grants
        // instead of reading the result map.
        val launcher = activity.activityResultRegistry.register("torlano_permissions_${UUID.randomUUID()}", ActivityResultContracts.RequestMultiplePermissions()) {
            result.complete(permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED })
        }
        // Stops waiting when the page goes away before the user answers
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) result.complete(false)
        }
        // The finally block unregisters both on success, on denial and on timeout cancellation.
        return try {
            activity.lifecycle.addObserver(observer)
            launcher.launch(permissions)
            // Resumes on the first of the result or ON_DESTROY; a later complete call is ignored.
            result.await()
        } finally {
            launcher.unregister()
            activity.lifecycle.removeObserver(observer)
        }
    }

    /** The launcher is also TorlanoCallActivity's companion; this instance serves direct callers. */
    companion object : TorlanoCallLauncher()
}
