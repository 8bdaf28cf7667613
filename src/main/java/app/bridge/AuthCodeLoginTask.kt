/*
 * Runs a verification-code login as a coroutine block and reports the outcome through the
 * BridgeCallback as a numeric code, a message and an optional payload. It first asks the auth
 * object from ImManager.requireAuth() for a logged-in account id. Only then does it pass the
 * request params and listener to loginWithCode, sending that payload back with code 0.
 */
package app.bridge

import app.logging.BridgeLogger
import version.VersionInfo as HttpClient
import app.scanner.ScanRequestException
import org.json.JSONObject
import widget.BridgeCallback
import app.bridge.SdkRuntime as ImManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class AuthCodeLoginTask(
    private val bridgeTask: BridgeHost,
    private val callback: BridgeCallback,
    private val params: JSONObject,
    private val listener: HttpClient
) : suspend (CoroutineScope) -> Unit {
    /** The form BridgeHost launches; the completion it passes is not used. */
    constructor(bridgeTask: BridgeHost, callback: BridgeCallback, params: JSONObject, listener: HttpClient, completion: Continuation<*>?) :
        this(bridgeTask, callback, params, listener)

    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    suspend fun run() {
        try {
            val auth = ImManager.requireAuth()
            val accountId = auth.ensureLoggedIn()
            // A null or blank account id stops before loginWithCode and answers 1002, using the
            // auth's lastError when one is set.
            if (accountId.isNullOrBlank()) {
                callback.onResult(1002, ImManager.requireAuth().lastError ?: "当前账号登录状态不可用", null)
                return
            }
            val payload = ImManager.requireAuth().loginWithCode(params, listener)
            callback.onResult(0, "success", payload)
        } catch (e: ScanRequestException) {
            // Request failures keep their own code and message; any other Throwable is logged and
            // mapped to 500 below.
            callback.onResult(e.code, e.errorMessage ?: "验证码登录失败", null)
        } catch (e: Throwable) {
            BridgeLogger.error("BridgeDispatcher", "auth_codeLogin failed", e)
            callback.onResult(500, e.message ?: "验证码登录失败", null)
        }
    }
}
