/*
 * Fetches the wallet balance and reports it to the callback on the main thread.
 */
package app.live.capture

import app.bridge.SdkRuntime
import app.logging.BridgeLogger
import com.zb.live.sdk.WalletBalanceCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchWalletBalance(callback: WalletBalanceCallback) {
    val result = runCatching { SdkRuntime.requireAuth().fetchWalletBalance() }
    result.exceptionOrNull()?.let { BridgeLogger.error("LiveSDK", "getWalletBalance failed", it) }
    withContext(Dispatchers.Main) {
        // Success reports code 0 with "ok"; failure reports 500 with the exception message or a
        // fixed fallback and no balance.
        result.fold({ callback.onResult(0, "ok", it) }, { callback.onResult(500, it.message ?: "getWalletBalance failed", null) })
    }
}
