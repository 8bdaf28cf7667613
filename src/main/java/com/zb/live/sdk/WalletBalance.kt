/*
 * Value type pairing a diamond count with a diamond debt, both Long.
 */
package com.zb.live.sdk

data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
) {
    companion object
}
