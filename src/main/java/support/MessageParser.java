package support;

import java.util.Map;

/** Reads fields of the IM custom events that SdkRuntime forwards to the call screen. */
public final class MessageParser {
    private MessageParser() {
    }

    /**
     * The call id an "im_custom" event refers to: customExts.call_id (or callId), else a top-level
     * call_id (or callId); trimmed, and "" when there is none.
     */
    public static String callIdOf(Map data) {
        Object exts = data.get("customExts");
        if (exts instanceof Map) {
            String id = read((Map) exts);
            if (!id.isEmpty()) return id;
        }
        return read(data);
    }

    private static String read(Map map) {
        Object value = map.get("call_id");
        if (value == null) value = map.get("callId");
        return value == null ? "" : value.toString().trim();
    }
}
