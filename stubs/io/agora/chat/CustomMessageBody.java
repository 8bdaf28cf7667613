// Stand-in for the Agora Chat SDK's io.agora.chat.CustomMessageBody (not served).
package io.agora.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomMessageBody extends MessageBody {
    private final String event;
    private Map<String, String> params = new LinkedHashMap<>();

    public CustomMessageBody(String event) {
        this.event = event;
    }

    public String event() {
        return event;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }
}
