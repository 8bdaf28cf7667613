package app.codec

import org.json.JSONObject

/** Reads a room's update time: updated_at, else updatedAt; a number or numeric string, else 0. */
object TimeFieldReader {
    @JvmStatic
    fun readTime(json: JSONObject): Long {
        val key = if (json.has("updated_at")) "updated_at" else "updatedAt"
        val value = json.opt(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: 0L
            else -> 0L
        }
    }
}
