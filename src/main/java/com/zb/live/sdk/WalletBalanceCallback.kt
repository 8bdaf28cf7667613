package com.zb.live.sdk

/** Receives the result of [LiveSDK.getWalletBalance] on the main thread. */
fun interface WalletBalanceCallback {
    fun onResult(result: Result<WalletBalance>)
}
