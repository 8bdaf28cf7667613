/*
 * Immutable set of three flags, for chat, gift and share. NONE and ALL are shared instances for
 * the all-off and all-on cases. toPayload exposes the flags under matching keys. equals and
 * hashCode cover all three flags.
 */
package live.room;

import java.util.Map;

public final class LiveRoomCapabilities {
    /**
     * Other instances can hold the same flags, so compare with equals rather than by reference.
     */
    public static final LiveRoomCapabilities NONE = new LiveRoomCapabilities(false, false, false);
    public static final LiveRoomCapabilities ALL = new LiveRoomCapabilities(true, true, true);
    public final boolean chat;
    public final boolean gift;
    public final boolean share;

    public LiveRoomCapabilities(final boolean chat, final boolean gift, final boolean share) {
        this.chat = chat;
        this.gift = gift;
        this.share = share;
    }

    public final Map toPayload() {
        return kotlin.collections.MapsKt.mapOf(new kotlin.Pair("chat", chat), new kotlin.Pair("gift", gift), new kotlin.Pair("share", share));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveRoomCapabilities)) return false;
        LiveRoomCapabilities that = (LiveRoomCapabilities) other;
        if (chat != that.chat) return false;
        if (gift != that.gift) return false;
        return share == that.share;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(chat);
        result = 31 * result + Boolean.hashCode(gift);
        result = 31 * result + Boolean.hashCode(share);
        return result;
    }

    @Override
    public final String toString() {
        return "LiveRoomCapabilities(chat=" + chat + ", gift=" + gift + ", share=" + share + ")";
    }
}
