package widget;

import org.json.JSONObject;

/**
 * The reply to one bridge call from the page: code (0 = success), message and optional data.
 * Callers name the reply respond, complete or onResult; all three are this one call.
 */
public interface BridgeCallback {
    void respond(int code, String message, JSONObject data);

    default void complete(int code, String message, JSONObject data) {
        respond(code, message, data);
    }

    default void onResult(int code, String message, JSONObject data) {
        respond(code, message, data);
    }
}
