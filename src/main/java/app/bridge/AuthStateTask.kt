/*
 * Reports the current session to the bridge. It runs ensureLoggedIn, builds the session payload,
 * adds the metrics deviceId, and answers with code 0.
 */
package app.bridge

import widget.BridgeCallback
import app.bridge.SdkRuntime as ImManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class AuthStateTask(
    private val bridgeTask: BridgeHost,
    private val callback: BridgeCallback
) : suspend (CoroutineScope) -> Unit {
    /** The form BridgeHost launches: (host, ignored completion, callback). */
    constructor(bridgeTask: BridgeHost, completion: Continuation<*>?, callback: BridgeCallback) : this(bridgeTask, callback)

    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    suspend fun run() {
        try {
            // The returned account id is ignored here; only a thrown error changes the outcome,
            // becoming code 500 with its message.
            ImManager.requireAuth().ensureLoggedIn()
            val payload = ImManager.requireAuth().buildSessionPayload()
                .put("deviceId", ImManager.requireMetrics().deviceId)
            callback.onResult(0, "success", payload)
        } catch (e: Throwable) {
            callback.onResult(500, e.message ?: "auth failed", null)
        }
    }
}
