/*
 * Hands one fetched history message to ImManager.onChatRoomMessage with the history flag set,
 * tagged with the room and generation it was fetched under.
 */
package app.chatroom;

import io.agora.chat.ChatMessage;

/** Reveals one history message on the main thread (as history of its room and generation). */
public final class HistoryRevealTask implements Runnable {
    public final RoomHistoryFetcher fetcher;
    public final ImManager manager;
    public final ChatMessage message;
    public final String roomId;
    public final long generation;
    public final int kind;

    public HistoryRevealTask(RoomHistoryFetcher fetcher, ImManager manager, ChatMessage message, String roomId, long generation, int kind) {
        this.fetcher = fetcher;
        this.manager = manager;
        this.message = message;
        this.roomId = roomId;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The flag is checked when the task runs, not when it is posted, so tasks queued before
        // disposal do nothing.
        if (fetcher.disposed.get()) return;
        manager.onChatRoomMessage(message, roomId, generation, true);
    }
}
