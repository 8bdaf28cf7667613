package app.bridge

import widget.BridgeCallback

class AuthStateTask(
    private val bridgeTask: BridgeHost,
    private val callback: BridgeCallback
) {
    suspend fun run() {
        try {
            // The return value is ignored here; only a throw stops the payload, reporting 500.
            ImManager.requireAuth().ensureLoggedIn()
            val payload = ImManager.requireAuth().buildSessionPayload()
                .put("deviceId", ImManager.requireMetrics().deviceId)
            callback.onResult(0, "success", payload)
        } catch (e: Throwable) {
            callback.onResult(500, e.message ?: "auth failed", null)
        }
    }
}
