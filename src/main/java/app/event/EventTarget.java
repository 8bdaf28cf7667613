package app.event;

/** Receives the outcome of a chat-room join; {@link #fail} with the IM error code. */
public interface EventTarget {
    void fail(int code);
}
