// Stand-in for the Agora Chat SDK's io.agora.chat.CursorResult (not served).
package io.agora.chat;

import java.util.List;

public class CursorResult<T> {
    private final List<T> data;
    private final String cursor;

    public CursorResult(List<T> data, String cursor) {
        this.data = data;
        this.cursor = cursor;
    }

    public List<T> getData() {
        return data;
    }

    public String getCursor() {
        return cursor;
    }
}
