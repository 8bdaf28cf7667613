/*
 * Holds one room's history-completion report (its manager, room generation and revealed list), so
 * that whichever thread runs it passes these to ImManager.emitHistoryComplete.
 */
package app.chatroom;

import java.util.List;

/** Sends history_complete after the last history reveal. */
public final class AccessOffer implements Runnable {
    public final ImManager manager;
    public final String roomId;
    public final long generation;
    public final List<?> revealed;
    public final int kind;

    public AccessOffer(ImManager manager, String roomId, long generation, List<?> revealed, int kind) {
        this.manager = manager;
        this.roomId = roomId;
        this.generation = generation;
        this.revealed = revealed;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The count is the list's size when run executes, not when the offer was built.
        ImManager.emitHistoryComplete(manager, roomId, generation, revealed.size());
    }
}
