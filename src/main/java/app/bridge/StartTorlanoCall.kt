/*
 * Starts a call through TorlanoCallLauncher with a usable host context and reports the result to
 * the bridge callback.
 */
package app.bridge

import app.scanner.ScanException
import app.torlano.call.TorlanoCallLauncher
import org.json.JSONObject
import widget.BridgeCallback

internal suspend fun StartTorlanoCall(
    service: BridgeHost,
    params: JSONObject,
    callback: BridgeCallback
) {
    try {
        // Prefer the current foreground activity, falling back to the application context.
        val activity = SdkRuntime.activityRef?.get()
            ?.takeIf { candidate -> !candidate.isFinishing && !candidate.isDestroyed }
        val host = activity ?: SdkRuntime.appContext ?: error("SDK is not installed")
        TorlanoCallLauncher.startCall(host, params)
        callback.respond(0, "ok", null)
    } catch (e: Exception) {
        // This also catches the missing-context error above; a ScanException keeps its own code,
        // any other exception becomes 400, and a null message uses the default text.
        callback.respond(
            (e as? ScanException)?.code ?: 400,
            e.message ?: "无法发起通话",
            null
        )
    }
}
