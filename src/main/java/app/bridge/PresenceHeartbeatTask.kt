/*
 * Sends one presence heartbeat for a room and turns any failure into an IllegalStateException.
 * Success needs a 2xx _httpStatus, taken as 200 when absent, and a code of 0, which is also the
 * default.
 */
package app.bridge

import app.account.AuthManager
import app.scanner.RequestListener
import org.json.JSONObject

internal class PresenceHeartbeatTask(
    private val session: RequestListener,
    private val api: AuthManager,
    private val roomId: Long
) {
    suspend fun run() {
        session.checkReady()
        if (api.ensureLoggedIn().isNullOrBlank()) {
            throw IllegalStateException(api.lastError ?: "presence authentication unavailable")
        }
        // Readiness is checked again after the login check, right before the request goes out.
        session.checkReady()
        val body = JSONObject().put("room_id", roomId)
        val result = api.requestWithDefaults(
            method = "POST",
            urlPath = "/room/api/v1/presence/heartbeat",
            params = null,
            jsonBody = body,
            listener = session
        )
        val status = result.optInt("_httpStatus", 200)
        if (status !in 200 until 300 || result.optInt("code", 0) != 0) {
            throw IllegalStateException(result.optString("message", "presence heartbeat failed"))
        }
    }
}
