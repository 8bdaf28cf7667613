package app.live.capture

import org.json.JSONObject

/** Reads wallet amounts from the balance reply. */
object WalletAmountParser {
    /** [key] as a whole number: a JSON number or a numeric string; 0 when missing or unreadable. */
    @JvmStatic
    fun readAmount(key: String, data: JSONObject): Long =
        when (val value = data.opt(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toBigDecimalOrNull()?.toLong() ?: 0L
            else -> 0L
        }
}
