package app.chatroom;

import app.bridge.ImEventDispatcher;
import java.util.Map;
import scope.ListenerScope;

/**
 * Two uses under one shape. Built with (char, int) it is the empty "last history start" holder
 * (roomId / generation, guarded by its own monitor). Built with (kind, scope, provider) it routes
 * room events: roomId holds the listener scope and generation the current-binding provider, and
 * dispatch delivers a payload only while the binding it was sent for is still current.
 */
public final class EventSink {
    public final int kind;
    public Object roomId;
    public Object generation;

    public EventSink(char unused, int kind) {
        this.kind = kind;
    }

    public EventSink(int kind, Object scope, Object provider) {
        this.kind = kind;
        this.roomId = scope;
        this.generation = provider;
    }

    public void dispatch(String roomId, long generation, ImEventDispatcher listener, Map payload) {
        ((ListenerScope) this.roomId).dispatch(listener, new BoundRoomCallback(this, roomId, generation, payload));
    }
}
