/*
 * Wraps one authenticated session for blocking room requests. It snapshots the auth object, its
 * loginGeneration, the account id and a session key at construction, and isCurrent, isActive and
 * isReady all compare the live auth against that snapshot. request runs roomRequest on the IO
 * dispatcher.
 */
package app.torlano.call

import app.bridge.SdkRuntime as ImManager
import app.scanner.RequestListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ApiRequester {
    /**
     * The auth object and generation captured here are what isCurrent checks later; a new auth
     * object or a changed generation makes it return false.
     */
    @JvmField val session = ImManager.requireAuth()
    val sessionStamp = session.loginGeneration
    val accountId = ImManager.requireTokenStore().accountId
    /**
     * The key joins appId, hostUid and userId with colons, and userId falls back to "host" when
     * the payload has none.
     */
    val sessionKey = run {
        val payload = session.buildSessionPayload()
        "${payload.optString("appId")}:${payload.optString("hostUid")}:${payload.optString("userId", "host")}"
    }

    @Volatile
    var activeCall: RequestListener? = null

    fun isCurrent(): Boolean {
        // 登录态校验只按 session 身份 + loginGeneration。
        return ImManager.requireAuth() === session &&
                session.loginGeneration == sessionStamp
    }

    suspend fun request(method: String, endpoint: String, body: JSONObject): JSONObject {
        val call = if (method == "GET") RequestListener() else null
        if (call != null) {
            // Only GET requests get a RequestListener exposed through activeCall.
            activeCall = call
        }
        return try {
            withContext(Dispatchers.IO) {
                roomRequest(
                    method = method,
                    endpoint = endpoint,
                    body = body,
                    call = call
                )
            }
        } finally {
            // The identity check keeps an earlier request that finishes late from clearing a newer
            // call's listener.
            if (activeCall === call) {
                activeCall = null
            }
        }
    }

    fun isActive(): Boolean = isCurrent()

    fun isReady(): Boolean = isCurrent()

    /** The blocking request itself (the RoomRequest body): account re-checked around it. */
    private fun roomRequest(method: String, endpoint: String, body: JSONObject, call: RequestListener?): JSONObject =
        RoomRequest(this, method, endpoint, body, call, null).invokeSuspend(Unit) as JSONObject
}
