package app.bridge

import app.logging.BridgeLogger
import app.network.HttpClient
import app.scanner.ScanRequestException
import org.json.JSONObject
import widget.BridgeCallback

class AuthCodeLoginTask(
    private val bridgeTask: BridgeHost,
    private val callback: BridgeCallback,
    private val params: JSONObject,
    private val listener: HttpClient
) {
    suspend fun run() {
        try {
            val auth = ImManager.requireAuth()
            val accountId = auth.ensureLoggedIn()
            // A null or blank account id reports 1002 and skips the code login.
            if (accountId.isNullOrBlank()) {
                callback.onResult(1002, ImManager.requireAuth().lastError ?: "当前账号登录状态不可用", null)
                return
            }
            val payload = ImManager.requireAuth().loginWithCode(params, listener)
            callback.onResult(0, "success", payload)
        } catch (e: ScanRequestException) {
            callback.onResult(e.code, e.errorMessage ?: "验证码登录失败", null)
        } catch (e: Throwable) {
            BridgeLogger.error("BridgeDispatcher", "auth_codeLogin failed", e)
            callback.onResult(500, e.message ?: "验证码登录失败", null)
        }
    }
}
