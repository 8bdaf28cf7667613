/*
 * Starts one history fetch for a room. invoke calls fetchHistoryPage with a new
 * FetchMessageOption, an empty cursor and new, empty message and cursor collections.
 * HistoryFetchCallback then passes that same option and those same collections along for each
 * later page.
 */
package app.chatroom;

import io.agora.chat.ChatMessage;
import io.agora.chat.FetchMessageOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Starts the history fetch of one joined room and generation from the newest message. */
public final class FetchHistoryTask implements Function0<Unit> {
    public final RoomHistoryFetcher fetcher;
    public final String roomId;
    public final long generation;
    public final ImManager manager;

    public FetchHistoryTask(RoomHistoryFetcher fetcher, String roomId, long generation, ImManager manager) {
        this.fetcher = fetcher;
        this.roomId = roomId;
        this.generation = generation;
        this.manager = manager;
    }

    @Override
    public Unit invoke() {
        // Each run gets its own collections, so two tasks for the same room never share collected
        // messages or seen cursors.
        RoomHistoryFetcher.fetchHistoryPage(fetcher, roomId, generation, new FetchMessageOption(), "", new ArrayList<ChatMessage>(), new LinkedHashSet<String>());
        return Unit.INSTANCE;
    }
}
