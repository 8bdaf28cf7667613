// Stand-in for the Agora Chat SDK's io.agora.chat.PushManager (not served). Keeps the push
// settings that the jar's own async lambda (the static member the merged dispatch task calls)
// stores, and reports success to the callback.
package io.agora.chat;

import io.agora.CallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushManager {
    final Map<String, String> settings = new ConcurrentHashMap<>();

    public static void a(PushManager manager, String key, String value, CallBack callback) {
        if (key == null) {
            callback.onError(205, "invalid push setting");
            return;
        }
        manager.settings.put(key, value == null ? "" : value);
        callback.onSuccess();
    }
}
