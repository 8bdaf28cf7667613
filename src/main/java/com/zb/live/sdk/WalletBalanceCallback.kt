package com.zb.live.sdk

/**
 * Receives the result of [LiveSDK.getWalletBalance] on the main thread: code 0 with the balance,
 * or a non-zero code and message with a null balance when the fetch failed.
 */
fun interface WalletBalanceCallback {
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}
