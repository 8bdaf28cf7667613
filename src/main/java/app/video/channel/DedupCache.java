package app.video.channel;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the last message ids seen per key (room or conversation), at most capacity ids per
 * key, so a repeated delivery of the same message is dropped.
 */
public final class DedupCache {
    public final int capacity;
    private final Map<String, ArrayDeque<String>> seen = new HashMap<>();

    public DedupCache(int capacity) {
        this.capacity = capacity;
    }

    /** True (and the id is recorded) when the id was not seen for this key yet. */
    public synchronized boolean markIfNew(String key, String id) {
        ArrayDeque<String> ids = seen.computeIfAbsent(key, k -> new ArrayDeque<>());
        if (ids.contains(id)) return false;
        ids.addLast(id);
        while (ids.size() > capacity) ids.removeFirst();
        return true;
    }
}
