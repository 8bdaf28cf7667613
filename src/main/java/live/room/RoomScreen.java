package live.room;

import Y3.A5_2;

/**
 * Feed预览/直播房间/错误三态。
 */
public enum RoomScreen {
    FEED_PREVIEW,
    LIVE_ROOM,
    ERROR;

    /**
     * Built once from values(), so reordering the constants changes what is passed here.
     */
    private static final U6.a_2 entries = A5_2.a(values());
}
