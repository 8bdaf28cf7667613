package app.feed

/**
 * One room of a feed page, as LiveFeedRepo.parseRoom reads it from the backend or the page.
 * [live] is true unless the room's JSON says otherwise; [extra] is its online count.
 */
data class FeedRoom(
    @JvmField val roomId: String,
    @JvmField val title: String,
    @JvmField val cover: String,
    @JvmField val nickname: String,
    @JvmField val avatar: String,
    @JvmField val hostUid: Int,
    @JvmField val rtcChannel: String,
    @JvmField val rtcToken: String,
    @JvmField val rtcTokenUid: Int,
    @JvmField val heat: Long,
    @JvmField val updatedAt: Long,
    @JvmField val live: Boolean,
    @JvmField val extra: Int,
    @JvmField val liveKind: String,
    @JvmField val showStatus: Int,
) {
    val id: String get() = roomId

    val rtcUid: Int get() = rtcTokenUid

    fun isLive(): Boolean = live

    /** A room can be played only with both its RTC channel and token. */
    fun hasCredentials(): Boolean = rtcChannel.isNotBlank() && rtcToken.isNotBlank()

    fun hasCredential(): Boolean = hasCredentials()
}
