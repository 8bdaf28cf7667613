package app.feed

/** The settle state of the current page's room: promoted (paid access granted), stream alive, and the RTC primary room. */
data class RoomFlags(
    val roomId: String,
    val promoted: Boolean,
    val alive: Boolean,
    val primary: String,
)
