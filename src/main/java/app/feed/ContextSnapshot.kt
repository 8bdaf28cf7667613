package app.feed

/** Which feed list the pager shows (the page sends it as `feedContext`). */
enum class ContextSnapshot {
    RECOMMEND,
    PURCHASED_TICKET,
    DISCOVER_FEED,
    FOLLOW_RECOMMEND,
    FOLLOWING,
    ;

    /** The name the page uses, e.g. "follow_recommend". */
    fun label(): String = name.lowercase()

    fun getName(): String = label()

    fun getContext(): String = label()

    fun toPayload(): String = label()

    /** The id of this feed source, as the container snapshot reports it. */
    fun currentId(): String = label()
}

typealias FeedContext = ContextSnapshot

object ContextCompanion {
    /** The context the page names (any case), or null for a blank or unknown name. */
    @JvmStatic
    fun parse(raw: String?): ContextSnapshot? = ContextSnapshot.entries.firstOrNull { it.label() == raw?.trim()?.lowercase() }
}
