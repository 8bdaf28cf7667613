/*
 * Checks how LiveEnterSession turns into a payload map. The RTC uid is reported as "uid", and chat
 * state goes under snake-case keys inside "chat". A preset_feed block appears only in preset mode
 * with a non-blank cursor, and a null chat state still leaves a "chat" key. LiveRoomCapabilities
 * is also checked for equality by value.
 */
package live.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class LiveEnterSessionTest {
    private static LiveEnterSession session(RoomChatState chat) {
        // The payload reports this access state with finalAllowed false and an offer whose
        // priceMinor is 990, as the first test asserts.
        LiveAccessState access = new LiveAccessState("paid", false, false, false, false, 0L, false, 60, 10, 50,
                "trial", "buy", new LiveAccessOffer(990L, "CNY", 7, "7天"));
        // The values 42 and "grp" come back in the payload as uid and imChannel.
        return new LiveEnterSession("101", 7L, "ch-101", "tok", 42, 9, "grp", "key", "u1", "imtok", 1000L, chat,
                2000L, 3, 5L, access, true);
    }

    @Test
    public void payloadCarriesTheRtcUidAsUidAndSnakeCaseChatKeys() {
        Map payload = session(new RoomChatState("live", "ready", true, "", "", "", 0L)).toPayload();
        assertEquals(42, payload.get("uid"));
        assertEquals("grp", payload.get("imChannel"));
        Map chat = (Map) payload.get("chat");
        assertEquals(true, chat.get("can_send"));
        assertEquals("ready", chat.get("resource_status"));
        // In "live" mode the chat map has no preset_feed entry, even though the state is ready and
        // sending is allowed.
        assertFalse(chat.containsKey("preset_feed"));
        Map access = (Map) payload.get("liveAccess");
        assertEquals(false, access.get("finalAllowed"));
        assertEquals(990L, ((Map) access.get("offer")).get("priceMinor"));
        assertEquals(true, payload.get("liveAccessResolved"));
    }

    @Test
    public void presetFeedOnlyInPresetModeWithCursorAndGeneration() {
        Map chat = (Map) session(new RoomChatState("preset", "ready", false, "", "g1", "c1", 1500L)).toPayload().get("chat");
        Map preset = (Map) chat.get("preset_feed");
        assertEquals("c1", preset.get("cursor"));
        assertEquals(1500L, preset.get("poll_after_ms"));
        // A cursor made only of a space counts as blank, so preset_feed is left out despite preset
        // mode and generation "g1".
        Map blankCursor = (Map) session(new RoomChatState("preset", "ready", false, "", "g1", " ", 1500L)).toPayload().get("chat");
        assertFalse(blankCursor.containsKey("preset_feed"));
        // With no chat state the payload still carries a "chat" key rather than dropping it.
        assertTrue(session(null).toPayload().containsKey("chat"));
    }

    @Test
    public void capabilitiesCompareByValue() {
        // Equality goes by the three flags, so a fresh all-true instance equals the ALL constant.
        assertEquals(LiveRoomCapabilities.ALL, new LiveRoomCapabilities(true, true, true));
        assertEquals(Boolean.FALSE, LiveRoomCapabilities.NONE.toPayload().get("gift"));
    }
}
