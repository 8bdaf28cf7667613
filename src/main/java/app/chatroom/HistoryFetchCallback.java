/*
 * Builds one room's history across pages. Each success adds the page to a list shared by the whole
 * fetch chain. It then either hands that list to deliverHistory with the room and generation, or
 * passes the new cursor, the same option and the same collections back to fetchHistoryPage.
 */
package app.chatroom;

import io.agora.ValueCallBack;
import io.agora.chat.ChatMessage;
import io.agora.chat.CursorResult;
import io.agora.chat.FetchMessageOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * One history page: collects it, then asks for the next page unless the cursor is blank or the
 * page came back empty (fetchHistoryPage stops at 100 or a repeated cursor); on error delivers
 * what was collected.
 */
public final class HistoryFetchCallback implements ValueCallBack<CursorResult<ChatMessage>> {
    public final RoomHistoryFetcher fetcher;
    public final ArrayList<ChatMessage> collected;
    public final ImManager manager;
    public final String roomId;
    public final LinkedHashSet<String> seenCursors;
    public final long generation;
    public final FetchMessageOption options;

    public HistoryFetchCallback(RoomHistoryFetcher fetcher, ArrayList<ChatMessage> collected, ImManager manager, String roomId, LinkedHashSet<String> seenCursors, long generation, FetchMessageOption options) {
        this.fetcher = fetcher;
        this.collected = collected;
        this.manager = manager;
        this.roomId = roomId;
        this.seenCursors = seenCursors;
        this.generation = generation;
        this.options = options;
    }

    @Override
    public void onSuccess(CursorResult<ChatMessage> result) {
        // A null result counts as an empty page: nothing is added and the chain ends.
        List<ChatMessage> page = result == null ? null : result.getData();
        if (page != null) collected.addAll(page);
        String cursor = result == null ? null : result.getCursor();
        // A nonempty final page is still delivered, because addAll ran before this check. A cursor
        // made only of spaces counts as blank through trim.
        if (page == null || page.isEmpty() || cursor == null || cursor.trim().isEmpty()) {
            fetcher.deliverHistory(generation, roomId, collected);
            return;
        }
        // collected and seenCursors are the same objects on every page, so the final delivery sees
        // all pages in the order they arrived.
        RoomHistoryFetcher.fetchHistoryPage(fetcher, roomId, generation, options, cursor, collected, seenCursors);
    }

    @Override
    public void onError(int code, String error) {
        ImManager.logWarn("historyMessages failed room=" + roomId + " code=" + code);
        // Earlier pages are not lost on a failure; the partial list is delivered under the same
        // generation.
        fetcher.deliverHistory(generation, roomId, collected);
    }
}
