/*
 * Builds a RoomChatState from a room payload and fills in a default for each field that is absent.
 */
package app.codec;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import live.room.RoomChatState;

/**
 * Parses the room chat state from a JSON object; returns null when the object is null.
 */
public abstract class PresetFeedParser {
    public static RoomChatState parse(JSONObject payload) {
        if (payload == null) {
            return null;
        }

        JSONObject presetFeed = payload.optJSONObject("preset_feed");
        // Any mode other than exactly "live", including a missing one, becomes "preset".
        String mode = Intrinsics.areEqual(payload.optString("mode"), "live") ? "live" : "preset";
        String resourceStatus = payload.optString("resource_status", "unknown");
        // When can_send is absent it follows the mode: true for "live", false otherwise. For
        // example, {"mode":"live"} gives live, unknown, true and 2000.
        boolean canSend = payload.optBoolean("can_send", Intrinsics.areEqual(payload.optString("mode"), "live"));
        String reason = payload.optString("reason");
        String generation = presetFeed != null ? presetFeed.optString("generation") : null;
        String cursor = presetFeed != null ? presetFeed.optString("cursor") : null;
        // A missing preset_feed object and a missing poll_after_ms inside it both give 2000.
        // Generation and cursor are null only when preset_feed is absent, and they become empty
        // strings below.
        long pollAfterMs = presetFeed != null ? presetFeed.optLong("poll_after_ms", 2000L) : 2000L;

        return new RoomChatState(
                mode,
                resourceStatus,
                canSend,
                reason,
                generation == null ? "" : generation,
                cursor == null ? "" : cursor,
                pollAfterMs);
    }
}
