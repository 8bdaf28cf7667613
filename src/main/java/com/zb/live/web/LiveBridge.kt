/*
 * Receives JSON messages from the web page through postMessage, works out which action each one
 * asks for, and sends the reply back by running JavaScript in the WebView. The
 * "runtime_getVersion" action is answered directly from versionInfo. Any other action goes first
 * to the optional actionHandler and then, if that handler does not claim it, to the
 * BridgeDispatcher. Both paths reply through respond, which tags the reply with the page's
 * callbackId. emitEvent pushes messages the page did not ask for, and every script is posted to
 * the main thread before it runs.
 */
package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.bridge.BridgeDispatcher
import app.logging.BridgeLogger
import org.json.JSONObject
import app.codec.JsonUtils
import version.VersionInfo

/** JavaScript bridge between the page in [webView] and native code. */
class LiveBridge @JvmOverloads constructor(
    private val webView: WebView,
    private val actionHandler: ((String, JSONObject, (Int, String, JSONObject?) -> Unit) -> Boolean)? = null,
) {

    private val dispatcher = BridgeDispatcher()
    /**
     * JavascriptInterface methods are called on a background thread, while WebView must be used on
     * the main thread, so every script goes through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    internal var versionInfo = VersionInfo()

    /**
     * Scripts run later, in the order they were posted, and their results are ignored.
     */
    private fun evaluate(script: String) {
        mainHandler.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * With org.json, putting a null callbackId or message removes that key, while null data
     * becomes {} so the page always gets an object. The guard in the script makes the call do
     * nothing if the page has not defined the handler.
     */
    fun respond(callbackId: String?, code: Int, message: String?, data: JSONObject?) {
        val payload = JSONObject()
            .put("callbackId", callbackId)
            .put("code", code)
            .put("message", message)
            .put("data", data ?: JSONObject())
        evaluate("window.LiveBridge && window.LiveBridge.onNativeResponse && window.LiveBridge.onNativeResponse(${JsonUtils.toJson(payload)});")
    }

    /**
     * The map is turned into a JSON object, so the default empty map arrives as {}.
     */
    fun emitEvent(event: String, data: Map<String, Any?> = emptyMap()) {
        val payload = JSONObject()
            .put("event", event)
            .put("data", JSONObject(data))
        evaluate("window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent(${JsonUtils.toJson(payload)});")
    }

    @JavascriptInterface
    fun postMessage(raw: String) {
        // Malformed JSON or an exception thrown by a handler is only logged, and the page then
        // gets no reply for that message.
        runCatching {
            val json = JSONObject(raw)
            // If "action" is missing, the value is "", and that still reaches the handler and the
            // dispatcher.
            val action = json.optString("action")
            val params = json.optJSONObject("params") ?: JSONObject()
            val callbackId = json.optString("callbackId", "")
            // Without a callbackId the version request gets no reply, and it never reaches the
            // handler or the dispatcher.
            if (action == "runtime_getVersion") {
                if (callbackId.isNotBlank()) {
                    respond(
                        callbackId,
                        0,
                        "success",
                        JSONObject()
                            .put("sdkVersion", versionInfo.sdkVersion)
                            .put("h5Version", versionInfo.h5Version)
                            .put("h5VersionCode", versionInfo.h5VersionCode)
                    )
                }
                return
            }
            // A handler that returns true takes over the action and must answer through the
            // callback it is given. A false result, or no handler at all, falls through to the
            // dispatcher.
            if (actionHandler?.invoke(action, params) { code, message, data ->
                    respond(callbackId, code, message, data)
                } == true
            ) return
            dispatcher.dispatch(action, params, versionInfo) { code, message, data ->
                respond(callbackId, code, message, data)
            }
        }.onFailure { BridgeLogger.error(TAG, "bridge message failed", it) }
    }

    companion object {
        const val JS_INTERFACE_NAME = "NativeBridge"
        private const val TAG = "LiveBridge"
    }
}
