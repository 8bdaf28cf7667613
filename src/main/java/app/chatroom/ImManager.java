/*
 * ImManager connects an IM chat-room session, built on the io.agora.chat SDK, to app-facing event
 * channels. Incoming chat-room messages are filtered by the joined room, the snapshot generation
 * and the message id. Each message that passes is sent to chatRoomChannel as a raw custom-event
 * map and to chatChannel as a normalized legacy map, both through eventDispatcher. Room state is
 * read from chatEngine.snapshot, and a history-complete event is sent only while the same room and
 * generation are still joined. The constructor wires the history fetcher, the login controller and
 * the room-state engine together, and release() tears them down once. Static helpers cover
 * debug-gated logging and lenient number parsing.
 */
package app.chatroom;

import kotlin.jvm.functions.Function0;

import app.bridge.ChatClientAction;
import app.bridge.ImEventDispatcher;
import app.bridge.ImRoomTask;
import app.bridge.RtcEventHandler;
import app.bridge.adapters.LiveRoomController;
import app.dispatch3.DispatchLambda;
import kotlin.ranges.RangesKt;

import app.video.channel.DedupCache;

import scope.ListenerScope;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.agora.chat.ChatMessage;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.MessageBody;
import io.agora.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImManager {
    public static final Object lock = new Object();

    /**
     * Gates logInfo, logWarn and logMessages. It does not gate logError, which always writes to
     * the log.
     */
    public static volatile boolean debugEnabled;
    private static final String TAG = "ImManager";

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public static volatile String activeRoomId;
    public volatile Function0 roomTask;
    public volatile ImEventDispatcher chatChannel;
    public volatile ImEventDispatcher roomChannel;
    public volatile ImEventDispatcher chatRoomChannel;
    public volatile ImEventDispatcher channelRef;

    /**
     * Records live message ids per room so that a redelivered live message is dropped. History
     * messages bypass it in onChatRoomMessage.
     */
    public final DedupCache messageDedupCache = new DedupCache(22);
    public final DedupCache historyDedupCache = new DedupCache(22);
    public final EventSink secondarySink = new EventSink('\0', 0);

    /**
     * Backs eventDispatcher, so clearing it in release() affects deliveries made through that
     * sink. chatScope is the scope that holds the token listener.
     */
    public final ListenerScope roomScope = new ListenerScope(new MainThreadScheduler(0, this));
    public final ListenerScope chatScope = new ListenerScope(new MainThreadScheduler(1, this));
    public final ImRoomState chatEngine;
    public final ChatMessageListener callbackHub;
    public final RoomHistoryFetcher connectionMonitor;
    public final EventSink eventDispatcher;
    public final LiveRoomController loginManager;

    /**
     * Like logWarn, this writes nothing unless debugEnabled is set, so callers can log freely in
     * release builds.
     */
    public static void logInfo(String message) {
        if (debugEnabled) Log.i(TAG, message);
    }

    public static void logWarn(String message) {
        if (debugEnabled) Log.w(TAG, message);
    }

    /**
     * Logs only the simple class name of the throwable, never its message or stack trace, so
     * exception text stays out of the log. A null throwable logs the bare message.
     */
    public static void logError(String message, Throwable throwable) {
        String throwableType = throwable == null ? null : throwable.getClass().getSimpleName();
        Log.e(TAG, throwableType == null ? message : message + " throwableClass=" + throwableType);
    }

    /**
     * Dumps one summary line per message and, for chat-room messages, their text, custom event,
     * params and ext attributes. The early return skips all string building when debug logging is
     * off. The imManager parameter is not read.
     */
    public static final void logMessages(ImManager imManager, String source, List<ChatMessage> messages) {
        if (!debugEnabled) {
            return;
        }
        // A null list is treated as empty: count=0 is logged and the loop does not run.
        int count = messages == null ? 0 : messages.size();
        logInfo(new StringBuilder().append(source).append(" count=").append(count).toString());
        for (ChatMessage message : messages == null ? CollectionsKt.<ChatMessage>emptyList() : messages) {
            MessageBody messageBody = message.getBody();
            logInfo(new StringBuilder().append(source).append(" id=").append(message.getMsgId())
                    .append(" chatType=").append(message.getChatType())
                    .append(" direction=").append(message.direct())
                    .append(" type=").append(message.getType())
                    .append(" body=")
                    .append(messageBody == null ? null : messageBody.getClass().getSimpleName())
                    .append(" from=").append(message.getFrom())
                    .append(" to=").append(message.getTo())
                    .toString());
            // Only chat-room messages have their bodies logged. Other chat types get just the
            // summary line.
            if (message.getChatType() == ChatMessage.ChatType.ChatRoom) {
                String prefix = new StringBuilder().append(source).append(" id=").append(message.getMsgId()).toString();
                MessageBody body = message.getBody();
                if (body instanceof TextMessageBody) {
                    logChunked(prefix, "text", ((TextMessageBody) body).getMessage());
                } else if (body instanceof CustomMessageBody) {
                    CustomMessageBody customBody = (CustomMessageBody) body;
                    logChunked(prefix, "event", customBody.event());
                    logChunked(prefix, "params", customBody.getParams());
                }
                logChunked(prefix, "attributes", message.ext());
            }
        }
    }

    /**
     * Splits one value across several log lines so long payloads are not cut off by the platform
     * log limit. For example, a 1700-character value logs as parts 1/3, 2/3 and 3/3 of 800, 800
     * and 100 characters.
     */
    public static void logChunked(String prefix, String label, Object value) {
        // Line breaks become spaces so that each part stays on a single log line. A null value is
        // logged as an empty string.
        String raw = (value == null ? "" : value.toString()).replace('\n', ' ').replace('\r', ' ');
        List<String> chunks = StringsKt.chunked(raw, 800);
        // chunked returns no chunks for an empty string, so one empty part is substituted. The
        // label then still appears once, as part=1/1 with an empty value.
        if (chunks.isEmpty()) {
            chunks = CollectionsKt.listOf("");
        }
        int index = 0;
        for (String chunk : chunks) {
            logInfo(prefix + " " + label + " part=" + (index + 1) + "/" + chunks.size() + " value=" + chunk);
            index++;
        }
    }

    /**
     * Converts loosely typed JSON or map values to Integer and returns null when no integer can be
     * read. Callers then substitute their own default.
     */
    public static Integer toInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // Non-Integer numbers go through intValue, so 3.9 becomes 3 and a Long outside int range
        // wraps around.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Strings are trimmed before parsing, so " 7 " gives 7. "7.5" or "abc" give null.
        if (value instanceof String) {
            return StringsKt.toIntOrNull(StringsKt.trim((CharSequence) value).toString());
        }
        return null;
    }

    /**
     * Builds the collaborators in dependency order. connectionMonitor must exist before the two
     * ChatClientAction wrappers and the ImRoomState engine that take it. chatEngine is assigned
     * last, so any collaborator reading it during construction would see null.
     */
    public ImManager(Context context) {
        this.context = context;
        this.callbackHub = new ChatMessageListener(this);
        this.connectionMonitor = new RoomHistoryFetcher(this);
        // The sink built here uses roomScope, which release() later clears.
        DispatchLambda flowProvider = new DispatchLambda(4, this);
        this.eventDispatcher = new EventSink(1, roomScope, flowProvider);
        // These two wrappers refer to connectionMonitor's logoutCode and isStillLoggedIn members.
        // They are handed to the LiveRoomController together with its own executor.
        ChatClientAction logoutCode = new ChatClientAction(0, connectionMonitor, RoomHistoryFetcher.class, "logoutCode", "logoutCode()I", 0, 0, 1);
        ChatClientAction loggedIn = new ChatClientAction(0, connectionMonitor, RoomHistoryFetcher.class, "isStillLoggedIn", "isStillLoggedIn()Z", 0, 0, 2);
        // The login controller gets a single-thread executor, so its tasks run one at a time.
        // release() shuts it down with shutdownNow.
        ExecutorService loginExecutor = Executors.newSingleThreadExecutor(new CancelHandler(1));
        this.loginManager = new LiveRoomController(logoutCode, loggedIn, loginExecutor, new MainThreadScheduler(2, this));
        // The engine's three callbacks are set before it is published in chatEngine. A snapshot or
        // state change therefore never finds a callback field still unset.
        ImRoomState engine = new ImRoomState(connectionMonitor, new RtcEventHandler(1, this, ImManager.class, "logI", "logI(Ljava/lang/String;)V", 0, 0, 1));
        engine.onRecording = new RoomSnapshotHandler(this, 0);
        engine.onRoomSnapshot = new RoomSnapshotCallback(this);
        engine.onStateChange = new RoomSnapshotHandler(this, 1);
        this.chatEngine = engine;
    }

    /**
     * Sends a synthetic history_complete event on chatChannel once a history load has finished. It
     * is sent only if the same room is still JOINED at the same generation and chatChannel is not
     * null. A load that belongs to an older join is ignored silently.
     */
    public static final void emitHistoryComplete(ImManager imManager, String imChannelId, long generation, int historyCount) {
        ServerConfig snapshot = imManager.chatEngine.snapshot;
        // All three checks read one snapshot object. A rejoin that starts a new generation makes
        // the generation comparison fail, and the event is dropped.
        if (snapshot.status == ImRoomStatus.JOINED) {
            String joinedRoomId = snapshot.joinedRoomId;
            if (Intrinsics.areEqual(joinedRoomId, imChannelId)) {
                if (snapshot.generation == generation) {
                    ImEventDispatcher imEventDispatcher = imManager.chatChannel;
                    if (imEventDispatcher != null) {
                        EventSink eventSink = imManager.eventDispatcher;
                        // Negative counts are clamped to zero. For example, -3 becomes 0 and 12
                        // stays 12. The camelCase and snake_case keys carry the same number for
                        // consumers that expect either.
                        int historyChatCount = historyCount >= 0 ? historyCount : 0;
                        // The messageId is built as history-complete:<room>:<generation>, so room1
                        // at generation 7 gives history-complete:room1:7. That id is unique per
                        // room and join.
                        eventSink.dispatch(imChannelId, generation, imEventDispatcher, MapsKt.mapOf(new Pair("customEvent", "history_complete"), new Pair("type", "history_complete"), new Pair("channelId", imChannelId), new Pair("messageId", "history-complete:" + imChannelId + ":" + generation), new Pair("roomGeneration", Long.valueOf(generation)), new Pair("historyChatCount", Integer.valueOf(historyCount < 0 ? 0 : historyCount)), new Pair("history_chat_count", Integer.valueOf(historyChatCount)), new Pair("isHistory", Boolean.TRUE)));
                    }
                }
            }
        }
    }

    /**
     * Builds the raw channel map for a custom-body message. It returns null for any other body
     * type and for a blank event name, so callers dispatch nothing in those cases.
     */
    public static LinkedHashMap buildCustomEventMap(ChatMessage chatMessage, String chatType, String accountUserId, boolean isHistory, String channelId) {
        MessageBody body = chatMessage.getBody();
        // Any non-custom body is set to null here, so the single null check below covers both a
        // missing body and a wrong body type.
        if (!(body instanceof CustomMessageBody)) {
            body = null;
        }
        CustomMessageBody customMessageBody = (CustomMessageBody) body;
        if (customMessageBody != null) {
            String event = customMessageBody.event();
            String toUserId = "";
            if (event == null) {
                event = "";
            }
            Map<String, String> params = customMessageBody.getParams();
            if (params == null) {
                params = MapsKt.emptyMap();
            }
            String msgId = chatMessage.getMsgId();
            if (msgId == null) {
                msgId = "";
            }
            String from = chatMessage.getFrom();
            if (from == null) {
                from = "";
            }
            String to = chatMessage.getTo();
            if (to != null) {
                toUserId = to;
            }
            long msgTime = chatMessage.getMsgTime();
            // Null id, sender, recipient and event fields were replaced with empty strings above.
            // The only reason left to return null is a blank event.
            if (!StringsKt.isBlank(event)) {
                // isMine compares the sender to accountUserId. With a null account id it is false.
                // customExts is a fresh LinkedHashMap copy of the params, so a consumer that
                // mutates the copy does not touch the SDK's map. The map holds eleven entries,
                // which matches the capacity requested just below.
                Pair[] entries = new Pair[]{new Pair("customEvent", event), new Pair("customExts", new LinkedHashMap(params)), new Pair("messageId", msgId), new Pair("chatType", chatType), new Pair("fromUserId", from), new Pair("toUserId", toUserId), new Pair("accountUserId", accountUserId), new Pair("createdAt", Long.valueOf(msgTime)), new Pair("isMine", Boolean.valueOf(from.equals(accountUserId))), new Pair("isHistory", Boolean.valueOf(isHistory)), new Pair("channelId", channelId)};
                LinkedHashMap eventMap = new LinkedHashMap(MapsKt.mapCapacity(11));
                MapsKt.putAll(eventMap, entries);
                return eventMap;
            }
        }
        return null;
    }

    public static String extractContent(Map map) {
        Object contentValue = map.get("content");
        String imageUrl = null;
        String contentText = contentValue == null ? null : contentValue.toString();
        String trimmedContent = contentText == null ? null : StringsKt.trim(contentText).toString();
        String result = trimmedContent != null ? trimmedContent : "";
        // The url is consulted only when content is missing or blank after trimming.
        if (StringsKt.isBlank(result)) {
            Object urlValue = map.get("url");
            String urlText = urlValue == null ? null : urlValue.toString();
            String trimmedUrl = urlText == null ? null : StringsKt.trim(urlText).toString();
            result = trimmedUrl != null ? trimmedUrl : "";
        }
        if (!StringsKt.isBlank(result)) {
            return result;
        }
        // This point is reached only when both content and url are blank. A missing image_url
        // gives "".
        Object imageUrlValue = map.get("image_url");
        String imageUrlText = imageUrlValue == null ? null : imageUrlValue.toString();
        String trimmedImageUrl = imageUrlText == null ? null : StringsKt.trim(imageUrlText).toString();
        if (trimmedImageUrl != null) {
            imageUrl = trimmedImageUrl;
        }
        return imageUrl == null ? "" : imageUrl;
    }

    /**
     * Converts the engine's ServerConfig into the RoomState the app reads. Enum values become
     * lowercase names, and a null errorKind stays null.
     */
    public static RoomState toSnapshot(ServerConfig serverConfig) {
        // Locale.ROOT keeps the lowercase names independent of the device language, for example
        // under Turkish dotted and dotless i rules.
        String kind = serverConfig.kind.name().toLowerCase(Locale.ROOT);
        String status = serverConfig.status.name().toLowerCase(Locale.ROOT);
        TimeoutContinuation errorKind = serverConfig.errorKind;
        return new RoomState(kind, status, serverConfig.userId, serverConfig.desiredRoomId, serverConfig.joinedRoomId, serverConfig.errorCode, errorKind == null ? null : errorKind.name().toLowerCase(Locale.ROOT), serverConfig.recoverable);
    }

    /**
     * Shuts down the session. It clears the channels and listener scopes, cancels and stops the
     * history fetcher, marks the engine as closing, and stops both executors.
     */
    public final void release() {
        // compareAndSet lets only the first caller run the teardown. Later and concurrent calls
        // return at once, so release() may be called more than once.
        if (!closed.compareAndSet(false, true)) return;
        // Once these fields are cleared, emitHistoryComplete skips its dispatch, and
        // onChatRoomMessage passes null channels to eventDispatcher.
        chatChannel = null;
        roomChannel = null;
        chatRoomChannel = null;
        channelRef = null;
        roomScope.clear();
        roomTask = null;
        chatScope.clear();
        // disposed and the cancellation flag are both set before stop(), so the monitor is already
        // marked done when it stops.
        RoomHistoryFetcher monitor = connectionMonitor;
        monitor.disposed.set(true);
        CancellationFlag cancellation = monitor.cancellation;
        // The flag is set under its own lock, and the change is one-way: a flag that is already
        // cancelled is left as it is.
        synchronized (cancellation.lock) {
            if (!cancellation.cancelled) {
                cancellation.cancelled = true;
            }
        }
        monitor.stop();
        ImRoomState engine = chatEngine;
        // closing is set before the engine's scheduler is shut down. shutdownNow interrupts
        // running tasks and drops queued ones on both this executor and the login executor.
        // Neither executor can be reused afterwards.
        engine.closing = true;
        ((ScheduledThreadPoolExecutor) engine.scheduler.executor).shutdownNow();
        ((ExecutorService) loginManager.target).shutdownNow();
    }

    /**
     * Builds a new RoomState on every call from the current engine snapshot. Callers therefore get
     * a value that later state changes do not update.
     */
    public final RoomState currentState() {
        return toSnapshot(chatEngine.snapshot);
    }

    // The names SdkRuntime uses for the members above: state() is currentState(), the client is
    // the engine, onTokenExpired is the token listener (roomTask) of the token scope (chatScope),
    // and listenerVersion is the room scope whose bump() drops deliveries queued for old listeners.
    public final RoomState state() {
        return currentState();
    }

    public final ImRoomState getClient() {
        return chatEngine;
    }

    /**
     * The listener stored here is the roomTask field, which release() resets to null.
     */
    public final Function0 getOnTokenExpired() {
        return roomTask;
    }

    public final void setOnTokenExpired(Function0 listener) {
        roomTask = listener;
    }

    public final ListenerScope getTokenListenerVersion() {
        return chatScope;
    }

    public final ListenerScope getListenerVersion() {
        return roomScope;
    }

    /**
     * An alias of logInfo, and gated by debugEnabled in the same way.
     */
    public static void log(String message) {
        logInfo(message);
    }

    /**
     * Handles one chat-room message, live or from history. It drops the message if no room is
     * joined, if the room does not match, if a history batch is stale, or if a live message
     * repeats an id. Otherwise it sends the raw custom-event map to chatRoomChannel and, when a
     * legacy mapping exists, a normalized map to chatChannel.
     */
    public final void onChatRoomMessage(ChatMessage chatMessage, String channelId, Long historyGeneration, boolean isHistory) {
        // The room is resolved in order from the explicit channelId, then the message recipient,
        // then its conversation id. If all three are null the message is ignored without a log
        // line.
        String roomId = channelId == null ? (chatMessage.getTo() == null ? chatMessage.conversationId() : chatMessage.getTo()) : channelId;
        if (roomId != null) {
            // The snapshot is read once, so the room check, the generation check and the
            // generation passed to dispatch all come from the same state.
            ServerConfig snapshot = chatEngine.snapshot;
            String joinedRoomId = snapshot.joinedRoomId;
            // Only joinedRoomId is checked here, not the JOINED status that getCurrentRoomId
            // requires.
            if (joinedRoomId == null) {
                logInfo("drop chat-room message no-active-room=" + (joinedRoomId == null));
                return;
            }
            if (!joinedRoomId.equals(roomId)) {
                logInfo("drop chat-room message room-mismatch=true");
                return;
            }
            // The generation is checked only for history batches that carry one. For example,
            // history fetched for generation 4 and delivered after a rejoin at generation 5 is
            // dropped.
            if (historyGeneration != null && snapshot.generation != historyGeneration.longValue()) {
                logInfo("drop chat-room history stale-generation=true");
            } else if (isHistory || messageDedupCache.markIfNew(roomId, chatMessage.getMsgId() == null ? "" : chatMessage.getMsgId())) {
                // The raw map is sent before any legacy mapping is tried. Custom events without a
                // legacy mapping therefore still reach chatRoomChannel.
                LinkedHashMap customEventMap = buildCustomEventMap(chatMessage, "chatroom", snapshot.userId, isHistory, roomId);
                if (customEventMap != null) {
                    eventDispatcher.dispatch(roomId, snapshot.generation, chatRoomChannel, customEventMap);
                }
                Map emptyMap = MapsKt.emptyMap();
                Map legacyMap = null;
                MessageBody body = chatMessage.getBody();
                if (body instanceof CustomMessageBody) {
                    CustomMessageBody messageBody = (CustomMessageBody) body;
                    String event = messageBody.event();
                    if (event == null) {
                        event = "";
                    }
                    if (!StringsKt.isBlank(event)) {
                        Map<String, String> params = messageBody.getParams();
                        if (params == null) {
                            params = emptyMap;
                        }
                        // The JSON payload is carried as a string under the params key payload. A
                        // missing, blank or unparsable payload becomes an empty JSONObject, so
                        // every opt lookup below returns its default.
                        String payload = (String) params.get("payload");
                        JSONObject payloadJson;
                        if (payload != null && !StringsKt.isBlank(payload)) {
                            try {
                                payloadJson = new JSONObject(payload);
                            } catch (Throwable e) {
                                payloadJson = new JSONObject();
                            }
                        } else {
                            payloadJson = new JSONObject();
                        }
                        String nickname = payloadJson.optString("nickname");
                        // If the nickname is blank, the code uses a fixed prefix plus the payload
                        // uid. With no uid it uses the sender id, and then the fixed text alone.
                        if (StringsKt.isBlank(nickname)) {
                            nickname = !payloadJson.isNull("uid") ? "用户" + payloadJson.opt("uid") : (chatMessage.getFrom() != null ? chatMessage.getFrom() : "用户");
                        }
                        LinkedHashMap legacyEvent = new LinkedHashMap();
                        legacyEvent.put("customEvent", event);
                        legacyEvent.put("type", event);
                        legacyEvent.put("nickname", nickname);
                        legacyEvent.put("nick", nickname);
                        legacyEvent.put("sender_im_user_id", chatMessage.getFrom());
                        legacyEvent.put("senderImUserId", chatMessage.getFrom());
                        // JSONObject.NULL, which stands for an explicit JSON null, is folded to a
                        // Java null so that these keys hold null rather than the string "null".
                        // The same applies to user_id and session_id.
                        Object uidValue = payloadJson.opt("uid");
                        if (uidValue == null || uidValue.equals(JSONObject.NULL)) {
                            uidValue = null;
                        }
                        legacyEvent.put("uid", uidValue == null ? null : uidValue.toString());
                        Object userIdValue = payloadJson.opt("user_id");
                        if (userIdValue == null || userIdValue.equals(JSONObject.NULL)) {
                            userIdValue = null;
                        }
                        legacyEvent.put("user_id", userIdValue == null ? null : userIdValue.toString());
                        Object sessionIdValue = payloadJson.opt("session_id");
                        if (sessionIdValue == null || sessionIdValue.equals(JSONObject.NULL)) {
                            sessionIdValue = null;
                        }
                        legacyEvent.put("session_id", sessionIdValue != null ? sessionIdValue.toString() : null);
                        legacyEvent.put("room_role", payloadJson.optString("room_role"));
                        legacyEvent.put("is_room_moderator", Boolean.valueOf(payloadJson.optBoolean("is_room_moderator")));
                        legacyEvent.put("mute_scope", payloadJson.optString("mute_scope"));
                        legacyEvent.put("role", payloadJson.opt("role"));
                        String avatar = payloadJson.optString("avatar");
                        legacyEvent.put("avatar", StringsKt.isBlank(avatar) ? null : avatar);
                        legacyEvent.put("level", payloadJson.opt("level"));
                        // opt returns Java null only for a missing key. The camelCase key is
                        // therefore tried only when guard_type is absent, not when it is
                        // explicitly null. display_id follows the same rule.
                        Object guardType = payloadJson.opt("guard_type");
                        if (guardType == null) {
                            guardType = payloadJson.opt("guardType");
                        }
                        legacyEvent.put("guard_type", guardType);
                        legacyEvent.put("guardType", legacyEvent.get("guard_type"));
                        Object displayId = payloadJson.opt("display_id");
                        if (displayId == null) {
                            displayId = payloadJson.opt("displayId");
                        }
                        legacyEvent.put("display_id", displayId);
                        // A room_id found in the message params takes precedence over one in the
                        // JSON payload.
                        Object roomIdValue = (String) params.get("room_id");
                        if (roomIdValue == null) {
                            roomIdValue = payloadJson.opt("room_id");
                        }
                        legacyEvent.put("room_id", roomIdValue);
                        // call_id is added only when the payload has the key, so consumers can
                        // tell an absent value from an empty one.
                        if (payloadJson.has("call_id")) {
                            legacyEvent.put("call_id", payloadJson.optString("call_id"));
                        }
                        // Unmapped events and empty chat text reach only the raw channel
                        boolean legacyMapped = true;
                        // Each case adds its event-specific fields to the shared fields built
                        // above. A case that sets legacyMapped to false sends nothing to
                        // chatChannel.
                        switch (event) {
                            case "chat": {
                                // A chat event whose trimmed content is empty gets no legacy map.
                                // The raw map sent earlier still carries it.
                                String trimmedContent = StringsKt.trim(payloadJson.optString("content")).toString();
                                if (trimmedContent.length() == 0) {
                                    legacyMapped = false;
                                    break;
                                } else {
                                    legacyEvent.put("content", trimmedContent);
                                    break;
                                }
                            }
                            case "gift": {
                                legacyEvent.put("gift_id", payloadJson.opt("gift_id"));
                                // Each lookup is applied to the keys in the listed order, and the
                                // first non-blank result wins. The name comes from the payload
                                // first and then, if still blank, from the message params with the
                                // same two keys.
                                Function1 giftNameLookup = new JsonStringLookup(2, payloadJson);
                                String giftName = null;
                                Iterator giftNameKeys = CollectionsKt.asSequence(CollectionsKt.listOf("gift_name", "giftName")).iterator();
                                while (giftNameKeys.hasNext()) {
                                    String candidate = (String) giftNameLookup.invoke(giftNameKeys.next());
                                    if (!StringsKt.isBlank(candidate)) {
                                        giftName = candidate;
                                        break;
                                    }
                                }
                                if (giftName == null) {
                                    giftName = "";
                                }
                                if (StringsKt.isBlank(giftName)) {
                                    Function1 paramsLookup = new datastore.DispatchLambda(4, params);
                                    String paramGiftName = null;
                                    Iterator paramGiftNameKeys = CollectionsKt.asSequence(CollectionsKt.listOf("gift_name", "giftName")).iterator();
                                    while (paramGiftNameKeys.hasNext()) {
                                        String candidate = (String) paramsLookup.invoke(paramGiftNameKeys.next());
                                        if (!StringsKt.isBlank(candidate)) {
                                            paramGiftName = candidate;
                                            break;
                                        }
                                    }
                                    giftName = paramGiftName == null ? "" : paramGiftName;
                                }
                                legacyEvent.put("gift_name", giftName);
                                legacyEvent.put("giftName", giftName);
                                // count defaults to 1 when it is missing or cannot be parsed. For
                                // example, "3" gives 3 and "x" gives 1.
                                Integer giftCount = toInteger(payloadJson.opt("count"));
                                legacyEvent.put("count", giftCount != null ? giftCount.intValue() : 1);
                                legacyEvent.put("full_screen", Boolean.valueOf(payloadJson.optBoolean("full_screen")));
                                Function1 giftIconLookup = new JsonStringLookup(0, payloadJson);
                                String giftIcon = null;
                                // The icon comes from the first non-blank of gift_icon, icon and
                                // icon_url, and "" if none is set.
                                Iterator giftIconKeys = CollectionsKt.asSequence(CollectionsKt.listOf("gift_icon", "icon", "icon_url")).iterator();
                                while (giftIconKeys.hasNext()) {
                                    String candidate = (String) giftIconLookup.invoke(giftIconKeys.next());
                                    if (!StringsKt.isBlank(candidate)) {
                                        giftIcon = candidate;
                                        break;
                                    }
                                }
                                legacyEvent.put("gift_icon", giftIcon == null ? "" : giftIcon);
                                Function1 animationLookup = new JsonStringLookup(1, payloadJson);
                                String animationUrl = null;
                                // The animation URL comes from the first non-blank of the six keys
                                // in this order, so svga_url wins over mp4_url when both are
                                // present.
                                Iterator animationKeys = CollectionsKt.asSequence(CollectionsKt.listOf("svga_url", "mp4_url", "vap_url", "animation_url", "effect_url", "url")).iterator();
                                while (animationKeys.hasNext()) {
                                    String candidate = (String) animationLookup.invoke(animationKeys.next());
                                    if (!StringsKt.isBlank(candidate)) {
                                        animationUrl = candidate;
                                        break;
                                    }
                                }
                                legacyEvent.put("animationUrl", animationUrl != null ? animationUrl : "");
                                legacyEvent.put("content", "送出");
                                break;
                            }
                            case "like": {
                                // As with gifts, a missing or unparsable count becomes 1.
                                Integer likeCount = toInteger(payloadJson.opt("count"));
                                legacyEvent.put("count", likeCount != null ? likeCount.intValue() : 1);
                                break;
                            }
                            case "guard":
                                legacyEvent.put("renew", Boolean.valueOf(payloadJson.optBoolean("renewed")));
                                break;
                            case "program": {
                                // program_name falls back to fixed text when the name is blank,
                                // while name keeps the raw value, possibly empty.
                                String programName = payloadJson.optString("name");
                                legacyEvent.put("program_name", StringsKt.isBlank(programName) ? "节目" : programName);
                                legacyEvent.put("name", programName);
                                legacyEvent.put("program_id", payloadJson.opt("program_id"));
                                // duration is read from duration, then duration_sec, and defaults
                                // to 5. For example, only duration_sec "8" gives 8.
                                Integer duration = toInteger(payloadJson.opt("duration"));
                                if (duration == null) {
                                    duration = toInteger(payloadJson.opt("duration_sec"));
                                }
                                legacyEvent.put("duration", duration != null ? duration.intValue() : 5);
                                break;
                            }
                            case "enter":
                                legacyEvent.put("content", "来了");
                                legacyEvent.put("online", payloadJson.opt("online"));
                                break;
                            case "follow":
                                legacyEvent.put("content", "关注了主播");
                                break;
                            case "unmute":
                            case "mute":
                            case "kick": {
                                // For moderation events the uid written earlier as a string is
                                // replaced with a Long when one can be parsed. " 42 " becomes 42L,
                                // while "abc" keeps the raw value "abc".
                                Object rawUid = payloadJson.opt("uid");
                                Long parsedUid = null;
                                if (rawUid instanceof Long) {
                                    parsedUid = (Long) rawUid;
                                } else if (rawUid instanceof Integer) {
                                    parsedUid = (long) ((Number) rawUid).intValue();
                                } else if (rawUid instanceof Number) {
                                    parsedUid = ((Number) rawUid).longValue();
                                } else if (rawUid instanceof String) {
                                    parsedUid = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) rawUid).toString());
                                }
                                legacyEvent.put("uid", parsedUid == null ? payloadJson.opt("uid") : parsedUid);
                                break;
                            }
                            case "ticket": {
                                legacyEvent.put("order_id", payloadJson.opt("order_id"));
                                legacyEvent.put("show_id", payloadJson.opt("show_id"));
                                legacyEvent.put("theme", payloadJson.optString("theme"));
                                legacyEvent.put("price", payloadJson.opt("price"));
                                legacyEvent.put("buyer_count", payloadJson.opt("buyer_count"));
                                // buyer_avatars is used only when it is a JSON array. Any other
                                // value gives an empty list.
                                Object rawAvatars = payloadJson.opt("buyer_avatars");
                                JSONArray avatarArray = rawAvatars instanceof JSONArray ? (JSONArray) rawAvatars : null;
                                List buyerAvatars;
                                if (avatarArray == null) {
                                    buyerAvatars = CollectionsKt.emptyList();
                                } else {
                                    ArrayList<String> avatars = new ArrayList<>();
                                    IntIterator indexIterator = RangesKt.until(0, avatarArray.length()).iterator();
                                    while (indexIterator.hasNext()) {
                                        Object item = avatarArray.opt(indexIterator.nextInt());
                                        String avatarUrl = null;
                                        // JSON nulls and entries that are blank after trimming are
                                        // skipped. For example, ["a", " ", null] yields ["a"].
                                        if (item != null && !item.equals(JSONObject.NULL)) {
                                            String trimmedAvatar = StringsKt.trim(item.toString()).toString();
                                            if (trimmedAvatar.length() > 0) {
                                                avatarUrl = trimmedAvatar;
                                            }
                                        }
                                        if (avatarUrl != null) {
                                            avatars.add(avatarUrl);
                                        }
                                    }
                                    buyerAvatars = avatars;
                                }
                                legacyEvent.put("buyer_avatars", buyerAvatars);
                                // Blank ticket content is replaced with a fixed default line.
                                String ticketContent = payloadJson.optString("content");
                                legacyEvent.put("content", StringsKt.isBlank(ticketContent) ? "购买了门票" : ticketContent);
                                break;
                            }
                            case "room_moderation_changed":
                                legacyEvent.put("action_id", payloadJson.optString("action_id"));
                                legacyEvent.put("action", payloadJson.optString("action"));
                                break;
                            case "exp":
                                legacyEvent.put("exp", payloadJson.opt("exp"));
                                break;
                            // An unknown event name means the message reaches only
                            // chatRoomChannel.
                            default:
                                legacyMapped = false;
                                logInfo("custom event has no legacy mapping; raw channel only");
                                break;
                        }
                        // legacyMap stays null for unmapped events, for empty chat and for blank
                        // event names, and then nothing is sent to chatChannel.
                        if (legacyMapped) {
                            legacyMap = legacyEvent;
                        }
                    }
                } else if (body instanceof TextMessageBody) {
                    // Plain text messages have no raw map, because buildCustomEventMap returned
                    // null for them. They reach consumers only through this legacy chat map, and
                    // only when the trimmed text is not empty.
                    String textContent = ((TextMessageBody) body).getMessage();
                    if (textContent != null) {
                        textContent = StringsKt.trim(textContent).toString();
                    }
                    String content = textContent;
                    if (content == null) {
                        content = "";
                    }
                    if (content.length() != 0) {
                        // The nickname comes from the message's nickname attribute. If that is
                        // blank, the sender id is used, and then fixed text.
                        String stringAttribute = chatMessage.getStringAttribute("nickname", "");
                        if (StringsKt.isBlank(stringAttribute)) {
                            stringAttribute = chatMessage.getFrom() != null ? chatMessage.getFrom() : "用户";
                        }
                        Map ext = chatMessage.ext();
                        if (ext == null) {
                            ext = emptyMap;
                        }
                        // uid is taken from the ext attributes, falling back to user_id when uid
                        // is absent.
                        Object uid = ext.get("uid");
                        uid = uid == null ? ext.get("user_id") : uid;
                        legacyMap = MapsKt.mapOf(new Pair("uid", uid != null ? uid.toString() : null), new Pair("room_role", ext.get("room_role")), new Pair("is_room_moderator", ext.get("is_room_moderator")), new Pair("level", ext.get("level")), new Pair("customEvent", "chat"), new Pair("type", "chat"), new Pair("nickname", stringAttribute), new Pair("content", content));
                    }
                }
                if (legacyMap != null) {
                    // The legacy map is copied into a LinkedHashMap because the text branch builds
                    // it with mapOf. The fields added next go into the copy.
                    LinkedHashMap legacyPayload = new LinkedHashMap(legacyMap);
                    legacyPayload.put("channelId", roomId);
                    legacyPayload.put("messageId", chatMessage.getMsgId());
                    // areEqual treats two nulls as equal, so a message with no sender counts as
                    // mine while the snapshot has no user id.
                    legacyPayload.put("isMine", Intrinsics.areEqual(chatMessage.getFrom(), snapshot.userId));
                    legacyPayload.put("isHistory", Boolean.valueOf(isHistory));
                    // This uses the generation of the snapshot read at the start, the same one
                    // sent with the raw map.
                    eventDispatcher.dispatch(roomId, snapshot.generation, chatChannel, legacyPayload);
                }
            } else {
                // A live message whose id is already in messageDedupCache for this room ends here,
                // after the raw map has been skipped as well.
                logInfo("drop chat-room message duplicate-id=true");
            }
        }
    }

    /** The chat room the IM session has joined, or null. */
    public String getCurrentRoomId() {
        // Unlike the joinedRoomId check in onChatRoomMessage, this also requires JOINED status, so
        // a room id left over in another status is not reported.
        ServerConfig snapshot = chatEngine.snapshot;
        return snapshot.status == ImRoomStatus.JOINED ? snapshot.joinedRoomId : null;
    }

    public boolean isReady() {
        // Uses the same JOINED test as getCurrentRoomId but does not check whether joinedRoomId is
        // set.
        return chatEngine.snapshot.status == ImRoomStatus.JOINED;
    }
}
