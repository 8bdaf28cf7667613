package app.codec

import app.feed.FeedRoom

/** The page's view of a feed room, with the same keys the feed JSON uses. */
object RoomMapper {
    @JvmStatic
    fun toMap(room: FeedRoom): Map<String, Any?> = linkedMapOf(
        "room_id" to room.roomId,
        "title" to room.title,
        "cover" to room.cover,
        "nickname" to room.nickname,
        "avatar" to room.avatar,
        "rtc_host_uid" to room.hostUid,
        "rtc_channel" to room.rtcChannel,
        "heat" to room.heat,
        "updated_at" to room.updatedAt,
        "is_live" to room.isLive(),
        "live_kind" to room.liveKind,
        "show_status" to room.showStatus,
    )
}
