package app.codec

import org.json.JSONObject

/** Reads a room's extra count (its online viewers): online_count, else onlineCount, else 0. */
object ExtraFieldReader {
    @JvmStatic
    fun readExtra(json: JSONObject): Int =
        LiveFeedRepo.readInt(if (json.has("online_count")) "online_count" else "onlineCount", json)
}
