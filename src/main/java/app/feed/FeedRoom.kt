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

    // The names the pager and the player read.
    @JvmField val channel: String = rtcChannel
    @JvmField val token: String = rtcToken
    @JvmField val uid: Int = rtcTokenUid
    @JvmField val slot: Int = hostUid
    @JvmField val anchorName: String = nickname

    /** A live room with its RTC credentials has a stream to show. */
    @JvmField val hasStream: Boolean = live && rtcChannel.isNotBlank() && rtcToken.isNotBlank()

    /** 2 for a ticketed show (live_kind "ticket"), else 0; the pager masks ticketed streams. */
    @JvmField val streamType: Int = if (liveKind == "ticket") 2 else 0

    /** Only a free room with a stream is preloaded while dragging. */
    fun canPreload(): Boolean = hasStream && streamType != 2 && streamType != -1

    fun isLive(): Boolean = live

    /** A room can be played only with both its RTC channel and token. */
    fun hasCredentials(): Boolean = rtcChannel.isNotBlank() && rtcToken.isNotBlank()

    fun hasCredential(): Boolean = hasCredentials()
}
