/*
 * Enum of three screen states. Its entries list is built once from values().
 */
package live.room;

import kotlin.enums.EnumEntriesKt;

/**
 * Feed预览/直播房间/错误三态。
 */
public enum RoomScreen {
    FEED_PREVIEW,
    LIVE_ROOM,
    ERROR;

    private static final kotlin.enums.EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
