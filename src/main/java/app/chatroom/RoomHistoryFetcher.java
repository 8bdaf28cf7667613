/*
 * Loads up to 100 history messages for a joined chat room page by page, then replays them. Enter
 * events go straight to ImManager.onChatRoomMessage, the last five messages with visible content
 * are revealed on the owner's main handler at staggered delays, and an AccessOffer is posted when
 * the reveal slots end. Each page request gives a HistoryFetchCallback the shared collected list
 * and seen-cursor set. The cap, a repeated cursor or a thrown request each end fetching by
 * delivering what was collected. Once stop() sets disposed, fetching and delivery return at once.
 */
package app.chatroom;

import io.agora.ChatRoomChangeListener;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlin.ResultKt;

import app.account.ChatRoomLeaveAction;
import app.domains.PredicateWrapper;
import app.selectors.MessageFilter;

import io.agora.chat.ChatClient;
import io.agora.chat.ChatMessage;
import io.agora.chat.Conversation;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.FetchMessageOption;
import io.agora.chat.MessageBody;
import io.agora.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class RoomHistoryFetcher {

    /**
     * The largest page requested; with the cap of 100, a full fetch takes at least two requests.
     */
    private static final int HISTORY_PAGE_SIZE = 50;
    /**
     * The cap both on collected messages and on the messages kept after sorting.
     */
    private static final int HISTORY_MAX_MESSAGES = 100;
    /**
     * The reveal step after the second message, and the trailing delay before completion when two
     * or more messages are shown.
     */
    private static final int HISTORY_VISIBLE_DELAY_MS = 500;
    /**
     * The reveal step between the first and second message, and the trailing delay when only one
     * message is shown.
     */
    private static final int HISTORY_HIDDEN_DELAY_MS = 100;

    /**
     * Incremented on every detachListeners call; it is volatile, so the new value is seen across
     * threads without locking.
     */
    public volatile long socketGeneration = 0L;
    public RoomConnectionListener connectionListener;
    /**
     * Both listeners are held only so detachListeners can remove them from the SDK, after which
     * they are set to null.
     */
    public ChatRoomChangeListener chatRoomListener;

    public final ImManager owner;
    /**
     * Set by stop(); fetchHistoryPage and deliverHistory check it first and return without
     * delivering.
     */
    public final AtomicBoolean disposed;
    /**
     * A single queue that joinRoom and RoomSnapshotHandler submit their tasks to; stop() closes
     * it.
     */
    public final TaskQueue fetchingHistory;
    /** Set by ImManager.release(); chat calls in flight are counted in it. */
    public final CancellationFlag cancellation = new CancellationFlag();

    public RoomHistoryFetcher(ImManager owner) {
        this.owner = owner;
        this.disposed = new AtomicBoolean(false);
        this.fetchingHistory = new TaskQueue(0);
    }

    public static final void fetchHistoryPage(
            RoomHistoryFetcher fetcher,
            String roomId,
            long boundGeneration,
            FetchMessageOption options,
            String cursor,
            ArrayList<ChatMessage> collected,
            LinkedHashSet<String> seenCursors
    ) {
        // A disposed fetcher ends the fetch silently, so no reveal tasks or AccessOffer are posted
        // for it.
        if (fetcher.disposed.get()) return;

        // LinkedHashSet.add returns false for a cursor already requested. That ends the loop
        // instead of requesting the same page again forever, and the messages gathered so far are
        // still delivered.
        if (!seenCursors.add(cursor)) {
            ImManager.logWarn(
                    "historyMessages stopped room=" + roomId
                            + " repeatedCursor=true collected=" + collected.size()
            );
            fetcher.deliverHistory(boundGeneration, roomId, collected);
            return;
        }

        // Requests only what the cap leaves: 0 collected gives 50, 50 gives 50, 80 gives 20, and
        // 100 gives 0, which delivers instead of requesting.
        int pageSize = Math.min(
                HISTORY_PAGE_SIZE,
                HISTORY_MAX_MESSAGES - collected.size()
        );
        if (pageSize <= 0) {
            fetcher.deliverHistory(boundGeneration, roomId, collected);
            return;
        }
        // page is the size of the seen set, which already holds this cursor, so the first request
        // logs page=1.
        ImManager.logInfo(
                "historyMessages request room=" + roomId
                        + " pageSize=" + pageSize
                        + " page=" + seenCursors.size()
                        + " collected=" + collected.size()
                        + " cursorPresent=" + !StringsKt.isBlank(cursor)
        );

        final String pageCursor = cursor;
        final FetchMessageOption pageOptions = options;
        final LinkedHashSet<String> pageSeenCursors = seenCursors;
        try {
            // The request is asynchronous, and the callback receives everything needed to
            // continue, including the owner, room, generation and options.
            ChatClient.getInstance().chatManager().asyncFetchHistoryMessages(
                    roomId,
                    Conversation.ConversationType.ChatRoom,
                    pageSize,
                    pageCursor,
                    pageOptions,
                    new HistoryFetchCallback(fetcher, collected, fetcher.owner, roomId, pageSeenCursors, boundGeneration, pageOptions)
            );
        } catch (Throwable throwable) {
            ImManager.logError(
                    "asyncFetchHistoryMessages throw room=" + roomId
                            + " page=" + pageSeenCursors.size(),
                    throwable
            );
            // A synchronous throw from the SDK still delivers the partial result, so the reveal
            // and AccessOffer steps run with whatever was fetched.
            fetcher.deliverHistory(boundGeneration, roomId, collected);
        }
    }

    /**
     * Counts as visible only a non-blank text body, or a custom body with event "chat" whose
     * payload parameter parses as JSON with non-blank content. A missing or unparsable payload
     * gives false, as does every other body type.
     */
    public static final boolean hasVisibleContent(RoomHistoryFetcher fetcher, ChatMessage msg) {
        MessageBody body = msg.getBody();
        if (body instanceof TextMessageBody) {
            String text = ((TextMessageBody) body).getMessage();
            return !(text == null || StringsKt.isBlank(text));
        }
        if (body instanceof CustomMessageBody) {
            CustomMessageBody customBody = (CustomMessageBody) body;
            if (!Intrinsics.areEqual(customBody.event(), "chat")) {
                return false;
            }
            Map<String, String> params = customBody.getParams();
            String payloadStr = params != null ? params.get("payload") : null;
            JSONObject payload;
            if (payloadStr == null || StringsKt.isBlank(payloadStr)) {
                payload = new JSONObject();
            } else {
                try {
                    payload = new JSONObject(payloadStr);
                } catch (Throwable throwable) {
                    payload = new JSONObject();
                }
            }
            String content = payload.optString("content");
            return !StringsKt.isBlank(content);
        }
        return false;
    }

    /**
     * Flattens a value for single-line logging: null becomes empty, line feeds and carriage
     * returns become spaces, and the result is cut to 2500 characters; a two-line "hi" and "there"
     * becomes "hi there".
     */
    public static String clip(Object value) {
        String text = value != null ? value.toString() : null;
        text = StringsKt.replace(text != null ? text : "", '\n', ' ', false);
        text = StringsKt.replace(text, '\r', ' ', false);
        return StringsKt.take(text, 2500);
    }

    public final void deliverHistory(long boundGeneration, String roomId, ArrayList<ChatMessage> fetched) {
        if (disposed.get()) return;

        // Sort the fetched messages and keep at most 100 of them.
        MessageFilter messageFilter = new MessageFilter(5);
        List<ChatMessage> sorted = CollectionsKt.sortedWith(fetched, new PredicateWrapper(1, messageFilter));
        // takeLast keeps the last 100 entries of the sorted order; with fewer than 100, all of
        // them are kept.
        List<ChatMessage> visible = CollectionsKt.takeLast(sorted, HISTORY_MAX_MESSAGES);

        // The per-message dump is written only when debugging is enabled and does not affect what
        // is delivered.
        if (ImManager.debugEnabled) {
            ImManager.logInfo(
                    "historyMessages room=" + roomId
                            + " fetched=" + visible.size()
                            + " requested=" + HISTORY_MAX_MESSAGES
            );
            int index = 0;
            for (Object __item : visible) { final ChatMessage msg = (ChatMessage) __item;
                int historyIndex = index++;
                MessageBody body = msg.getBody();
                String bodySummary;
                if (body instanceof TextMessageBody) {
                    String text = ((TextMessageBody) body).getMessage();
                    bodySummary = "text=" + clip(text);
                } else if (body instanceof CustomMessageBody) {
                    CustomMessageBody custom = (CustomMessageBody) body;
                    String event = clip(custom.event());
                    String params = clip(custom.getParams());
                    bodySummary = "event=" + event + " params=" + params;
                } else {
                    String className = body != null ? body.getClass().getSimpleName() : null;
                    bodySummary = "body=" + (className != null ? className : "");
                }
                ImManager.logInfo(
                        "historyMessage index=" + historyIndex
                                + " id=" + (msg.getMsgId() != null ? msg.getMsgId() : "")
                                + " timestamp=" + msg.getMsgTime()
                                + " from=" + (msg.getFrom() != null ? msg.getFrom() : "")
                                + " to=" + (msg.getTo() != null ? msg.getTo() : "")
                                + " sdkType=" + msg.getType()
                                + " " + bodySummary
                                + " attributes=" + clip(msg.ext())
                );
            }
        }

        List<ChatMessage> visibleBubbleMessages = new ArrayList<ChatMessage>();
        for (Object __item : visible) { ChatMessage it = (ChatMessage) __item; if (hasVisibleContent(this, it)) visibleBubbleMessages.add(it); }
        // Only the last five visible messages, in sorted order, are revealed as bubbles.
        List<ChatMessage> historyMessages = CollectionsKt.takeLast(visibleBubbleMessages, 5);

        List<ChatMessage> enterMessages = new ArrayList<ChatMessage>();
        // Enter events are taken from all kept messages, not only the five bubbles. They are
        // replayed synchronously, with the room, the generation and true, before any reveal is
        // scheduled.
        for (Object __item : visible) { ChatMessage message = (ChatMessage) __item; MessageBody body = message.getBody(); if ((body instanceof CustomMessageBody ? (CustomMessageBody) body : null) != null ? Intrinsics.areEqual(((CustomMessageBody) body).event(), "enter") : false) enterMessages.add(message); }
        ImManager manager = owner;
        for (ChatMessage enter : enterMessages) {
            manager.onChatRoomMessage(enter, roomId, boundGeneration, true);
        }

        // Stagger the reveal: the first message at once, the second after 100 ms, every further one 500 ms later.
        RoomHistoryRevealSchedule schedule;
        // Four bubbles give delays of 0, 100, 600 and 1100 ms and a completion delay of 1600. One
        // bubble gives [0] and 100. No bubbles give an empty list and a completion delay of 0.
        int historyCount = historyMessages.size();
        if (historyCount < 0) {
            historyCount = 0;
        }
        if (historyCount == 0) {
            schedule = new RoomHistoryRevealSchedule(0L, CollectionsKt.emptyList());
        } else {
            List<Long> delays = new ArrayList<Long>(historyCount);
            long cumulativeDelay = 0L;
            for (int index = 0; index < historyCount; index++) {
                if (index > 0) {
                    cumulativeDelay += (index == 1
                            ? HISTORY_HIDDEN_DELAY_MS
                            : HISTORY_VISIBLE_DELAY_MS);
                }
                delays.add(cumulativeDelay);
            }
            long completionDelay = cumulativeDelay + (historyCount == 1
                    ? HISTORY_HIDDEN_DELAY_MS
                    : HISTORY_VISIBLE_DELAY_MS);
            schedule = new RoomHistoryRevealSchedule(completionDelay, delays);
        }

        ImManager snapshotManager = owner;
        int historyIndex = 0;
        for (Object __item : historyMessages) { final ChatMessage message = (ChatMessage) __item;
            int scheduledIndex = historyIndex++;
            // The schedule holds exactly one delay per bubble, so scheduledIndex is always in
            // range.
            long delayMs = ((Number) ((List) schedule.messageDelaysMs).get(scheduledIndex)).longValue();
            snapshotManager.mainHandler.postDelayed(new HistoryRevealTask(this, snapshotManager, message, roomId, boundGeneration, 0), delayMs);
        }

        ImManager manager2 = owner;
        // The AccessOffer receives the revealed messages and is posted even when none were shown,
        // in which case its delay is 0.
        manager2.mainHandler.postDelayed(
                new AccessOffer(manager2, roomId, boundGeneration, historyMessages, 1),
                schedule.completionDelayMs
        );
    }

    public final void detachListeners() {
        // The generation is bumped before any removal, so it changes even if every removal below
        // fails.
        socketGeneration += 1L;
        ChatClient sdk = ChatClient.getInstance();
        // Each removal has its own try, and a failure is wrapped into a discarded Result, so one
        // failing call does not skip the others.
        if (connectionListener != null) {
            try {
                sdk.removeConnectionListener(connectionListener);
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        }
        if (chatRoomListener != null) {
            try {
                sdk.chatroomManager().removeChatRoomListener(chatRoomListener);
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        }
        // compareAndSet clears connecting and removes callbackHub only when connecting was true,
        // so the message listener is removed at most once each time the flag is set.
        if (owner.connecting.compareAndSet(true, false)) {
            try {
                sdk.chatManager().removeMessageListener(owner.callbackHub);
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        }
        // Clearing the references makes a repeated detach skip the listener removals.
        connectionListener = null;
        chatRoomListener = null;
    }

    public final boolean isLoggedInAs(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        ChatClient sdk = ChatClient.getInstance();
        Object result;
        try {
            // True only when the SDK's current user equals userId and the client reports itself
            // connected; any exception gives false.
            result = Intrinsics.areEqual(sdk.getCurrentUser(), userId) && sdk.isConnected();
        } catch (Throwable throwable) {
            result = ResultKt.createFailure(throwable);
        }
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    /**
     * Disposes the fetcher: nothing more is fetched or delivered, the SDK listeners are detached
     * and the queue is closed (submit then gives null).
     */
    public final void stop() {
        // disposed is set before detaching, so fetch pages and deliveries that start from this
        // point on return at once.
        disposed.set(true);
        detachListeners();
        fetchingHistory.close();
    }

    public final void joinRoom(String roomId) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        ChatRoomLeaveAction action = new ChatRoomLeaveAction(this, roomId, owner);
        // The result of submit is not checked here, unlike in RoomSnapshotHandler, which logs when
        // submit returns null.
        fetchingHistory.submit(action);
    }
}
