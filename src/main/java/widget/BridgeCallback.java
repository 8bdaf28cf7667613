package widget;

import org.json.JSONObject;

/** The reply to one bridge call from the page: code (0 = success), message and optional data. */
public interface BridgeCallback {
    void respond(int code, String message, JSONObject data);
}
