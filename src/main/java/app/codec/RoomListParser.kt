package app.codec

import app.feed.FeedRoom
import org.json.JSONArray

/** Parses the room array the page sends (live_applyFeedPool, live_seamlessEnter). */
object RoomListParser {
    /** Entries that are not objects, or that have no room id, are skipped. */
    @JvmStatic
    fun parse(array: JSONArray): ArrayList<FeedRoom> {
        val rooms = ArrayList<FeedRoom>(array.length())
        for (i in 0 until array.length()) {
            val json = array.optJSONObject(i) ?: continue
            LiveFeedRepo.parseRoom(json)?.let { rooms.add(it) }
        }
        return rooms
    }
}
