package app.budget;

import app.chatroom.ImRoomAction;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The IM room work queue of one chat engine state (DeferredAction kind 5 enqueues room actions
 * here). Not the deadline budget of app.timing.
 */
public class Budget {
    /** The chat engine state the queued actions apply to. */
    public Object state;
    public final ConcurrentLinkedQueue<ImRoomAction> pending = new ConcurrentLinkedQueue<>();

    public Budget(Object state) {
        this.state = state;
    }

    public void enqueue(ImRoomAction action) {
        pending.add(action);
    }
}
