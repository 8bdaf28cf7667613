package app.bridge;

import app.account.AuthManager;
import app.chat.ChatStreamEntry;
import app.codec.RoomListParser;
import app.codec.UrlResolver;
import app.coroutine.AppDispatchers;
import app.coroutine.BackgroundDispatcher;
import app.coroutine.CoroutineRunner;
import app.coroutine.DispatcherHolder;
import app.feed.ContextCompanion;
import app.feed.ContextSnapshot;
import app.feed.EventReporter;
import app.function.BinaryFunction;
import app.function.UnaryFunction;
import app.gift.GiftCleanupTask;
import app.gift.GiftPriority;
import app.gift.ImHandlerHost;
import app.live.capture.LiveContainerEventHandler;
import app.live.capture.PagePoster;
import app.live.capture.RoomEntryGate;
import app.log.BridgeLogger;
import app.metrics.MetricsTracker;
import app.net.HttpClient;
import app.pay.PayBridgeContext;
import app.scanner.RequestListener;
import app.util.NumberUtils;
import app.util.SetFactory;
import app.util.StringUtils;
import datastore.ActionLambda;
import live.room.EntitlementLoadingTask;
import live.room.LiveContainerSnapshot;
import live.room.LiveEnterSession;
import live.room.PrefetchContinuation;
import live.room.RoomCoordinator;
import live.rtc.AccessBlockTask;
import live.rtc.BlockReason;
import live.rtc.RtcController;
import live.rtc.RtcResetCleanupTask;
import live.rtc.TicketAudioCommand;
import widget.BridgeCallback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches bridge actions to native capabilities and returns results via
 * callback.complete.
 */
public final class BridgeHost {

    /** Pending HTTP proxy requests indexed by requestId for cancellation. */
    public final ConcurrentHashMap<String, RequestListener> pendingRequests = new ConcurrentHashMap<>();
    /** Last live_joinRoom payload. */
    public volatile JSONObject lastJoinPayload;

    /** Ticket created for the room joined last. */
    public volatile ImRoomIntentTicket activeRoom;
    /**
     * This set is static, so dismissals are shared by every BridgeHost and last for the process.
     * The code here never removes an entry.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> dismissedViewerIds =
            ConcurrentHashMap.newKeySet();

    /**
     * media_upload purposes are compared after trimming and lower-casing against this set.
     */
    public static final Set<String> uploadPurposes =
            SetFactory.setOf("avatar", "room_cover", "chat", "file", "common");

    /**
     * Every branch completes the callback exactly once: synchronous branches call it before
     * breaking, and the others hand it to the launched task or posted runnable. An unrecognised
     * action gets 404. JSONException can only come from building result objects.
     */
    public final void dispatch(String action, JSONObject payload, HttpClient client, BridgeCallback callback)
            throws JSONException {

        switch (action) {
            case "auth_codeLogin": {
                JSONObject body = payload.optJSONObject("body");
                if (body == null) { callback.complete(400, "body required", null); return; }
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new AuthCodeLoginTask(this, callback, body, client, null), 2);
                break;
            }
            case "auth_getSession": {
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new AuthStateTask(this, null, callback), 2);
                break;
            }
            case "call_start": {
                CoroutineRunner.launch(ImManager.getMainScope(), DispatcherHolder.main, null,
                        new StartTorlanoCall(this, payload, callback, null), 2);
                break;
            }
            case "call_cancelStart": {
                CoroutineRunner.launch(ImManager.getMainScope(), DispatcherHolder.main, null,
                        new TorlanoReadyTask(callback, null), 2);
                break;
            }

            case "user_pickImage": {
                ImManager.requireSystem().pickImage(new BridgeLambda(0, callback, this));
                break;
            }
            case "chat_pickMedia": {
                // Any kind other than exactly "video" picks audio.
                String accept = "video".equals(payload.optString("kind")) ? "video/*" : "audio/*";
                CoroutineRunner.launch(ImManager.getMainScope(), DispatcherHolder.main, null,
                        new PickerRequestCoroutine(this, callback, accept, null), 2);
                break;
            }
            case "pay_openH5": {
                String url = payload.optString("url");
                // "url" takes precedence over "pay_url". A value that is empty after trimming is
                // rejected.
                if (StringUtils.isNullOrEmpty(url)) url = payload.optString("pay_url");
                url = StringUtils.trim(url).toString();
                if (StringUtils.isNullOrEmpty(url)) { callback.complete(400, "url required", null); return; }
                new Handler(Looper.getMainLooper()).post(new BridgeOpenTask(this, url, callback, 1));
                break;
            }
            case "customer_openH5": {
                String resolvedUrl = UrlResolver.resolve(payload.optString("url"));
                // An unresolvable customer service URL fails with a fixed user-facing message.
                if (resolvedUrl == null) {
                    callback.complete(400,
                            "\u5ba2\u670d\u94fe\u63a5\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                            null);
                    break;
                }
                new Handler(Looper.getMainLooper()).post(new BridgeOpenTask(this, resolvedUrl, callback, 0));
                break;
            }
            case "live_openUrl": {
                String url = payload.optString("url");
                PayBridgeContext system = ImManager.requireSystem();
                if (system.openUrl(url)) {
                    callback.complete(0, "success", null);
                    break;
                }
                callback.complete(-1, "open_url_failed", null);
                break;
            }
            case "im_connectExisting": {
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new ConnectStatusReporter(this, null, callback), 2);
                break;
            }

            case "live_setScreenCapturePage": {
                String page = payload.optString("page");
                page = StringUtils.trim(page).toString();
                boolean roomVisible = payload.optBoolean("roomVisible", false);
                BinaryFunction h0 = ImManager.getPrimaryFlow();
                // With no primary flow registered, the page is still echoed back as success.
                if (h0 != null) {
                    ((PagePoster) h0).postPage(page, roomVisible);
                }
                callback.complete(0, "success",
                        new JSONObject().put("page", page).put("roomVisible", roomVisible));
                break;
            }
            case "live_prepareSecondary": {
                String page = StringUtils.trim(payload.optString("page")).toString();
                BinaryFunction handler = ImManager.getSecondaryFlow();
                // With no secondary flow there is nothing to prepare, so the call is accepted at
                // once.
                if (handler == null) {
                    callback.complete(0, "not_required", new JSONObject().put("accepted", true));
                    break;
                }
                ((BridgeLambda) handler).prepare(page, new BridgeResultCallback(callback, 0));
                break;
            }
            case "live_previewStop": {
                // When the native feed coordinator exists, preview stop is left to it and only
                // acknowledged.
                if (ImManager.getImClient() != null) {
                    callback.complete(0, "ignored_native_feed", null);
                    break;
                }
                RtcController rtc = ImManager.requireRtc();
                // The suspended flag is read before stopPreview runs, and its inverse is handed to
                // the reset task.
                boolean suspended = rtc.suspended;
                rtc.previewTarget = null;
                rtc.stopPreview();
                rtc.runOnMain(new RtcResetCleanupTask(rtc, !suspended, 3));
                callback.complete(0, "success", null);
                break;
            }
            case "live_setPanelOpen": {
                // The panel counts as open if either "open" or "blocking" is true.
                boolean open = payload.optBoolean("open", false) || payload.optBoolean("blocking", false);
                UnaryFunction h0 = ImManager.getLogoutFlow();
                if (h0 != null) { ((LiveContainerEventHandler) h0).invoke(open); }
                callback.complete(0, "success", new JSONObject().put("open", open));
                break;
            }
            case "live_setHorizontalGestureLock": {
                boolean locked = payload.optBoolean("locked", false);
                LiveContainerEventHandler handler = ImManager.errorCallback;
                if (handler != null) { handler.invoke(locked); }
                callback.complete(0, "success", new JSONObject().put("locked", locked));
                break;
            }
            case "live_setFeedVisible": {
                // Visibility defaults to true, and the EventReporter is updated even when no room
                // handler is registered.
                boolean visible = payload.optBoolean("visible", true);
                EventReporter.setVisible(visible);
                UnaryFunction handler = ImManager.getRoomFlow();
                if (handler != null) { ((LiveContainerEventHandler) handler).invoke(visible); }
                callback.complete(0, "success", new JSONObject().put("visible", visible));
                break;
            }
            case "live_feedAcceptTrace": {
                String event = payload.optString("event");
                String detail = payload.optString("detail", "");
                EventReporter.trace(event, detail);
                callback.complete(0, "ok", null);
                break;
            }
            case "live_switchRoom": {
                RoomCoordinator host = ImManager.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                int delta = payload.optInt("delta", 0);
                // A delta of 0 or a missing delta is rejected. Any other value goes to selectPage
                // unchanged.
                if (delta == 0) { callback.complete(400, "delta required", null); break; }
                host.selectPage(delta);
                callback.complete(0, "accepted", new JSONObject().put("delta", delta));
                break;
            }
            case "live_applyFeedPool": {
                RoomCoordinator host = ImManager.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                String startRoomId = payload.optString("startRoomId");
                if (StringUtils.isNullOrEmpty(startRoomId)) startRoomId = payload.optString("roomId");
                ContextSnapshot feedContext = ContextCompanion.parse(payload.optString("feedContext"));
                // An unrecognised or missing feedContext falls back to RECOMMEND, unlike
                // live_seamlessEnter.
                if (feedContext == null) feedContext = ContextSnapshot.RECOMMEND;
                JSONArray source = payload.optJSONArray("rooms");
                // The raw array must be non-empty, and the parsed list is checked again because
                // parsing can drop every entry.
                if (StringUtils.isNullOrEmpty(startRoomId) || source == null || source.length() == 0) {
                    callback.complete(400, "startRoomId and rooms required", null);
                    break;
                }
                ArrayList rooms = RoomListParser.parse(source);
                if (rooms.isEmpty()) {
                    callback.complete(400, "rooms empty", null);
                    break;
                }
                int page = payload.optInt("page", 1);
                boolean hasMore = payload.optBoolean("hasMore", false);
                BridgeLogger.info("BridgeDispatcher", "live_applyFeedPool context=" + feedContext + " roomId=" + startRoomId + " rooms=" + rooms.size() + " page=" + page + " hasMore=" + hasMore);
                // Success is reported before the pool is applied on the main dispatcher.
                CoroutineRunner.launch(ImManager.mainScope, DispatcherHolder.main, null,
                        new PrefetchContinuation(host, rooms, startRoomId, feedContext, page, hasMore, null), 2);
                callback.complete(0, "success", new JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.getName()));
                break;
            }
            case "live_seamlessEnter": {
                RoomCoordinator host = ImManager.getImClient();
                if (host == null) {
                    callback.complete(400, "native feed coordinator missing", null);
                    break;
                }
                String roomId = payload.optString("roomId");
                ContextSnapshot feedContext =
                        ContextCompanion.parse(payload.optString("feedContext"));
                JSONArray source = payload.optJSONArray("rooms");
                ArrayList rooms = null;
                // Rooms are parsed only when feedContext is recognised. Otherwise the enter action
                // receives null rooms even if an array was sent.
                if (source != null && feedContext != null) {
                    rooms = RoomListParser.parse(source);
                }
                int page = payload.optInt("page", 1);
                boolean hasMore = payload.optBoolean("hasMore", false);
                boolean preferCurrentPool = payload.optBoolean("preferCurrentPool", false);
                // A maxLookupPages of 0 is passed through when absent.
                int maxLookupPages = payload.optInt("maxLookupPages", 0);
                String trace = "ENTER_ROOM source=seamless room="
                        + (StringUtils.isNullOrEmpty(roomId) ? "current_feed" : roomId)
                        + " t=" + SystemClock.elapsedRealtime();
                if (BridgeLogger.enabled) BridgeLogger.debug("FeedAccept", trace);
                BridgeLogger.info("BridgeDispatcher", "live_seamlessEnter roomId=" + roomId
                        + " feedContext=" + feedContext
                        + " rooms=" + (rooms != null ? rooms.size() : null)
                        + " page=" + page + " hasMore=" + hasMore
                        + " preferCurrentPool=" + preferCurrentPool
                        + " maxLookupPages=" + maxLookupPages);
                JoinRoomAction enterAction = new JoinRoomAction(roomId, host, feedContext, rooms, page, hasMore, preferCurrentPool, maxLookupPages, callback);
                String entryId = payload.optString("entryId");
                // Without an entryId the room is entered immediately. With one, the enter action
                // is submitted to the entry gate and runs under its control.
                if (StringUtils.isNullOrEmpty(entryId)) {
                    enterAction.invoke();
                    break;
                }
                RoomEntryGate gate = ImManager.roomEntryGate;
                // An entryId with no gate reports cancellation instead of entering without the
                // gate.
                if (gate == null) {
                    callback.complete(-1, "room_entry_cancelled", null);
                    break;
                }
                gate.handle("submit", entryId, new ActionLambda(1, enterAction, callback));
                break;
            }
            case "live_prepareRoomEntry":
            case "live_roomEntryPainted":
            case "live_cancelRoomEntry": {
                String entryId = payload.optString("entryId");
                RoomEntryGate gate = ImManager.roomEntryGate;
                if (StringUtils.isNullOrEmpty(entryId) || gate == null) {
                    callback.complete(-1, "room_entry_unavailable", null);
                    break;
                }
                // Maps the three bridge actions onto the gate's "prepare", "painted" and "cancel"
                // verbs.
                String gateAction = action.equals("live_prepareRoomEntry")
                        ? "prepare"
                        : action.equals("live_roomEntryPainted")
                        ? "painted"
                        : "cancel";
                gate.handle(gateAction, entryId, new BridgeResultCallback(callback, 1));
                break;
            }
            case "live_pageRendered": {
                String page = payload.optString("page"); page = StringUtils.trim(page).toString();
                PagePoster rtcFlow = ImManager.rtcFlow;
                if (rtcFlow != null) { rtcFlow.postPage(page, payload.optBoolean("roomVisible", false)); }
                callback.complete(0, "success", new JSONObject().put("page", page));
                break;
            }
            case "live_joinRoom": {
                // Re-joining the room that is already shown and playing skips the RTC join and
                // only re-runs the IM side. A missing roomId compares as "" and so never matches a
                // real room.
                if (ImManager.imClient != null) {
                    RoomCoordinator current = ImManager.imClient;
                    LiveContainerSnapshot currentState = current != null ? current.buildUiState() : null;
                    String currentMode = currentState != null && currentState.mode != null
                            ? currentState.mode.name()
                            : null;
                    if ("ROOM".equals(currentMode)
                            && Objects.equals(currentState.roomId, payload.optString("roomId"))
                            && ImManager.requireRtc().playing) {
                        BridgeLogger.info("BridgeDispatcher",
                                "live_joinRoom skipped — already in room " + currentState.roomId);
                        CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                                new JoinImRoom(callback, currentState, this, null), 2);
                        break;
                    }
                }
                String agoraRoomId = payload.optString("roomId");
                String agoraChannel = payload.optString("channel");
                String agoraToken = payload.optString("token");
                int rawUid = payload.optInt("uid", 0);
                int agoraUid;
                // A uid of 0 or less, or a missing uid, falls back to the stored token uid. If
                // that is absent or not numeric, the uid becomes 0.
                if (rawUid > 0) {
                    agoraUid = rawUid;
                } else {
                    Integer storedUid = NumberUtils.toIntOrNull(ImManager.requireTokenStore().uid);
                    agoraUid = storedUid != null ? storedUid : 0;
                }
                // hostUid: an Integer as is, a Long/Number/numeric String only within [0, 2^31).
                int hostUidNative = 0;
                if (payload.has("hostUid") && !payload.isNull("hostUid")) {
                    Object hostUidValue = payload.opt("hostUid");
                    if (hostUidValue instanceof Integer) {
                        hostUidNative = ((Number) hostUidValue).intValue();
                    } else {
                        Long hostUidLong = null;
                        if (hostUidValue instanceof Number) {
                            hostUidLong = ((Number) hostUidValue).longValue();
                        } else if (hostUidValue instanceof String) {
                            hostUidLong = NumberUtils.toLongOrNull((String) hostUidValue);
                        }
                        // Non-Integer values are kept only within [0, 2^31). For example,
                        // 2147483647L or "123" are used, while "2147483648", -5L or a non-numeric
                        // string leave hostUidNative at 0. An Integer bypasses this check, so a
                        // negative Integer passes through unchanged.
                        if (hostUidLong != null && 0L <= hostUidLong && hostUidLong < 2147483648L) {
                            hostUidNative = (int) (long) hostUidLong;
                        }
                    }
                }
                // The appId is checked before the token and channel, so a missing login reports
                // 500 even when the payload is also incomplete. The token and channel failures
                // share one message.
                String appIdNative = ImManager.requireTokenStore().appId;
                if (StringUtils.isNullOrEmpty(appIdNative)) {
                    callback.complete(500, "agora appId missing — login first", null);
                    break;
                }
                if (StringUtils.isNullOrEmpty(agoraToken)) {
                    callback.complete(400, "channel/token required", null);
                    break;
                }
                if (StringUtils.isNullOrEmpty(agoraChannel)) {
                    callback.complete(400, "channel/token required", null);
                    break;
                }
                BridgeLogger.info("BridgeDispatcher",
                        "live_joinRoom roomId=" + agoraRoomId
                                + " channel=" + agoraChannel
                                + " rawUid=" + rawUid
                                + " uid=" + agoraUid
                                + " appIdLen=" + appIdNative.length()
                                + " tokenPresent=" + !StringUtils.isNullOrEmpty(agoraToken));
                // Each IM field accepts camelCase first and then snake_case or generic aliases;
                // the first non-empty value wins.
                String imTokenJoin = payload.optString("imToken");
                if (StringUtils.isNullOrEmpty(imTokenJoin)) imTokenJoin = payload.optString("im_token");
                String imAppKeyJoin = payload.optString("imAppKey");
                if (StringUtils.isNullOrEmpty(imAppKeyJoin)) {
                    imAppKeyJoin = payload.optString("im_app_key");
                    if (StringUtils.isNullOrEmpty(imAppKeyJoin)) {
                        imAppKeyJoin = payload.optString("appkey");
                        if (StringUtils.isNullOrEmpty(imAppKeyJoin)) imAppKeyJoin = payload.optString("app_key");
                    }
                }
                String imUserIdJoin = payload.optString("imUserId");
                if (StringUtils.isNullOrEmpty(imUserIdJoin)) {
                    imUserIdJoin = payload.optString("im_user_id");
                    if (StringUtils.isNullOrEmpty(imUserIdJoin)) {
                        imUserIdJoin = payload.optString("userId");
                        if (StringUtils.isNullOrEmpty(imUserIdJoin)) imUserIdJoin = payload.optString("user_id");
                    }
                }
                String imChannelJoin = payload.optString("imChannel");
                if (StringUtils.isNullOrEmpty(imChannelJoin)) {
                    imChannelJoin = payload.optString("im_channel");
                    // With neither imChannel nor im_channel, the IM channel is the room id.
                    if (StringUtils.isNullOrEmpty(imChannelJoin)) imChannelJoin = agoraRoomId;
                }
                // The payload and ticket are recorded before the RTC join starts. The ticket is
                // also kept in a local, so this join's coroutine keeps its own ticket even if a
                // later join replaces activeRoom.
                lastJoinPayload = payload;
                ImRoomIntentTicket ticket = activeRoom = ImManager.createTicket(agoraRoomId);
                ImManager.requireRtc().joinRoom(agoraUid, hostUidNative, agoraRoomId, agoraChannel, agoraToken, appIdNative);
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new JoinLiveRoom(payload, imTokenJoin, imUserIdJoin, this, ticket, imAppKeyJoin, imChannelJoin, agoraRoomId, null), 2);
                // Success is reported as soon as the joins are started. JoinLiveRoom receives no
                // callback, so IM join failures are not reflected in this result.
                callback.complete(0, "success", new JSONObject().put("roomId", agoraRoomId));
                break;
            }
            case "live_setTicketAudioMuted": {
                boolean muted = payload.optBoolean("muted", false);
                String roomArg = payload.optString("roomId");
                if (StringUtils.isNullOrEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = ImManager.requireRtc();
                rtc.runOnMain(new TicketAudioCommand(roomArg, rtc, muted, 1));
                callback.complete(0, "success", null);
                break;
            }
            case "live_setVideoMasked": {
                boolean masked = payload.optBoolean("masked", false);
                String roomArg = payload.optString("roomId");
                if (StringUtils.isNullOrEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = ImManager.requireRtc();
                rtc.setVideoMasked(roomArg, masked);
                callback.complete(0, "success", null);
                break;
            }
            case "live_setAccessBlocked": {
                boolean blocked = payload.optBoolean("blocked", false);
                String roomArg = payload.optString("roomId");
                if (StringUtils.isNullOrEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = ImManager.requireRtc();
                rtc.runOnMain(new AccessBlockTask(rtc, BlockReason.APP_ACCESS, blocked, roomArg));
                // Audio follows blocked while the feed room's enabled flag gets its inverse. An
                // empty roomArg is passed through as is.
                ImManager.requireRtc().setRoomAudio(roomArg, blocked);
                RoomCoordinator host = ImManager.getImClient();
                if (host != null) {
                    host.updateFeedRoom(roomArg, !blocked);
                }
                callback.complete(0, "success", new JSONObject().put("blocked", blocked));
                break;
            }
            case "live_muteRemote": {
                boolean muted = payload.optBoolean("mute", false);
                ImManager.requireRtc().setVideoGate(muted);
                callback.complete(0, "success", null);
                break;
            }
            case "live_requestHostTabSwitch": {
                String direction = payload.optString("direction");
                // Only the exact lowercase values "previous" and "next" are accepted.
                if (!direction.equals("previous") && !direction.equals("next")) {
                    callback.complete(400, "invalid host tab direction", null);
                    break;
                }
                UnaryFunction h0 = ImManager.requireDomainRouter();
                if (h0 != null) { ((LiveContainerEventHandler) h0).invoke(direction); }
                callback.complete(0, "success", null);
                break;
            }
            case "live_getContainerState":
                callback.complete(0, "success", containerState());
                break;
            case "live_leaveRoom":
            case "live_exitToFeed": {
                // playback is kept unless keepPlayback is explicitly false.
                boolean keepPlayback = payload.optBoolean("keepPlayback", true);
                boolean roomClosed = payload.optBoolean("roomClosed", false);
                exitToFeed(keepPlayback, roomClosed, callback);
                break;
            }
            case "live_syncChatSession": {
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new ImMessageSender(this, payload, callback, null), 2);
                break;
            }

            case "live_firstRechargePromptDismissal": {
                String viewerId = payload.optString("viewerId");
                if (StringUtils.isNullOrEmpty(viewerId)) {
                    callback.complete(400, "viewerId required", null);
                    break;
                }
                // Without dismiss=true the call only reports the current state.
                if (payload.optBoolean("dismiss", false)) {
                    dismissedViewerIds.add(viewerId);
                }
                callback.complete(0, "ok", new JSONObject()
                        .put("dismissed", dismissedViewerIds.contains(viewerId)));
                break;
            }
            case "system_copyText":
                copyText(payload, callback);
                break;
            case "live_connectChat": {
                String requestedAccountId = payload.optString("accountId");
                String currentAccountId = ImManager.requireAuth().buildSessionPayload()
                        .optString("accountSessionId");
                // Both ids default to "" when absent. A request without accountId therefore passes
                // only when the session has no accountSessionId either.
                if (!Objects.equals(requestedAccountId, currentAccountId)) {
                    callback.complete(1003, "account changed", null);
                    break;
                }
                // The generation is read at dispatch time so the connect task can detect a later
                // login or logout.
                long connectGeneration = ImManager.requireAuth().loginGeneration;
                CoroutineRunner.launch(ImManager.mainScope, BackgroundDispatcher.dispatcher, null,
                        new RoomJoinCoroutine(connectGeneration, this, payload, callback, null), 2);
                break;
            }
            case "live_feed_refresh": {
                // Success is reported whether or not a close handler is registered.
                DeferredAction closeHandler = ImManager.closeHandler;
                if (closeHandler != null) { closeHandler.invoke(); }
                callback.complete(0, "success", null);
                break;
            }
            case "live_setGlobalLiveAccess": {
                String accessMode = payload.optString("accessMode");
                if (StringUtils.isNullOrEmpty(accessMode)) accessMode = payload.optString("access_mode", "free");
                // "entitled" wins whenever the key exists, and "active" is used otherwise. "free"
                // applies only when access_mode is absent; an empty access_mode stays "".
                boolean entitled = payload.has("entitled")
                        ? payload.optBoolean("entitled", false)
                        : payload.optBoolean("active", false);
                RoomCoordinator host = ImManager.getImClient();
                if (host != null) {
                    host.accessController.setGlobalAccess(accessMode, entitled);
                }
                callback.complete(0, "success", new JSONObject()
                        .put("accessMode", accessMode)
                        .put("entitled", entitled));
                break;
            }
            case "live_setEntitlementLoading": {
                RoomCoordinator host = ImManager.getImClient();
                // With no coordinator, nothing is scheduled but success is still reported.
                if (host != null) {
                    String roomId = payload.optString("roomId");
                    String requestId = payload.optString("requestId");
                    boolean loading = payload.optBoolean("loading");
                    CoroutineRunner.launch(ImManager.mainScope, DispatcherHolder.main, null,
                            new EntitlementLoadingTask(loading, host, roomId, requestId, null), 2);
                }
                callback.complete(0, "success", null);
                break;
            }
            case "gift_preload": {
                ArrayList<String> urls = new ArrayList<>();
                JSONArray source = payload.optJSONArray("urls");
                if (source != null) {
                    int length = source.length();
                    for (int i = 0; i < length; i++) {
                        // Blank entries are skipped, so count reports only the URLs actually
                        // queued.
                        String url = StringUtils.trim(source.optString(i, "")).toString();
                        if (url.length() > 0) urls.add(url);
                    }
                }
                // Matching ignores case. Anything other than "event" or "visible", including an
                // empty value, becomes BACKGROUND.
                String priority = payload.optString("priority").toLowerCase(Locale.ROOT);
                GiftPriority giftPriority = "event".equals(priority)
                        ? GiftPriority.EVENT
                        : "visible".equals(priority)
                        ? GiftPriority.VISIBLE
                        : GiftPriority.BACKGROUND;
                ImHandlerHost giftHandler = ImManager.requireGift();
                giftHandler.preload(urls, giftPriority);
                callback.complete(0, "success", new JSONObject().put("count", urls.size()));
                break;
            }
            case "gift_play": {
                String url = payload.optString("url");
                int count = payload.optInt("count", 1);
                // A count of 0 or below is raised to 1. "full_screen" wins whenever present, and
                // fullScreen defaults to true.
                if (count < 1) count = 1;
                boolean fullScreen =
                        payload.has("full_screen")
                                ? payload.optBoolean("full_screen", true)
                                : payload.optBoolean("fullScreen", true);
                ImHandlerHost giftHandler = ImManager.requireGift();
                giftHandler.play(url, count, fullScreen, new TaskCallback(callback, count, 0));
                break;
            }
            case "gift_stop": {
                ImHandlerHost giftHandler = ImManager.requireGift();
                giftHandler.handler.post(new GiftCleanupTask(giftHandler, 2));
                callback.complete(0, "success", null);
                break;
            }
            case "chat_subscribe": {
                String streamId = payload.optString("streamId");
                if (StringUtils.isNullOrEmpty(streamId)) {
                    callback.complete(400, "streamId required", null);
                    break;
                }
                // The login generation is captured before the pending stream is cancelled, so the
                // stream task can tell whether the account changed while it ran.
                long accountGeneration = ImManager.requireAuth().loginGeneration;
                AuthManager auth = ImManager.requireAuth();
                // Cancelling the old stream and installing the new entry happen under the same
                // lock on auth. A new entry is created only while streaming is enabled.
                synchronized (auth) {
                    auth.cancelPendingLogin(null);
                    if (auth.streamEnabled) {
                        RequestListener streamScope = new RequestListener();
                        auth.activeStream = new ChatStreamEntry(streamId, streamScope);
                    }
                }
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new PrivateChatStream(this, streamId, payload, client, accountGeneration, null), 2);
                // "started" only means the stream task was launched; stream results arrive through
                // the task.
                callback.complete(0, "started", null);
                break;
            }
            case "chat_stop": {
                AuthManager existing = ImManager.requireAuth();
                // A missing streamId is passed on as "".
                existing.cancelPendingLogin(payload.optString("streamId"));
                callback.complete(0, "stopped", null);
                break;
            }
            case "app_close": {
                ImManager.closeSdk();
                callback.complete(0, "success", null);
                break;
            }
            case "media_upload": {
                String mediaPubPath = payload.optString("path");
                // "path" takes precedence, and "localPath" is used only when it is empty.
                if (StringUtils.isNullOrEmpty(mediaPubPath)) mediaPubPath = payload.optString("localPath");
                String mediaPubPurpose = payload.optString("purpose", "chat");
                // " Avatar " becomes "avatar". The "chat" default applies only when the purpose
                // key is absent, so an empty value is rejected.
                mediaPubPurpose = StringUtils.trim(mediaPubPurpose).toString().toLowerCase(Locale.ROOT);
                if (StringUtils.isNullOrEmpty(mediaPubPath)) {
                    callback.complete(400, "path required", null);
                    break;
                }
                if (!uploadPurposes.contains(mediaPubPurpose)) {
                    callback.complete(400, "unsupported upload purpose", null);
                    break;
                }
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new MediaUploadTask(mediaPubPath, callback, mediaPubPurpose, this, client, null), 2);
                break;
            }
            case "metrics_track": {
                String evName = payload.optString("name");
                JSONObject propObj = payload.optJSONObject("props");
                // The insertion-ordered map keeps the props in the order they appear in the JSON
                // object. A missing name is tracked as "".
                Map<String, Object> eventProps = new LinkedHashMap<>();
                if (propObj != null) {
                    Iterator<String> keys = propObj.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        eventProps.put(k, propObj.opt(k));
                    }
                }
                MetricsTracker tracker = ImManager.requireMetrics();
                tracker.track(evName, eventProps);
                callback.complete(0, "success", null);
                break;
            }
            case "metrics_flush": {
                // Flush only logs and reports success; the tracker is not called here.
                BridgeLogger.info("BridgeDispatcher", "metrics_flush");
                callback.complete(0, "success", null);
                break;
            }
            case "http_request": {
                String path = payload.optString("path");
                // Path without query string and without '/' at the edge.
                String routePath = StringUtils.trimStart(StringUtils.substringBefore(path, '?', path), '/');
                // The query string and leading slashes are stripped first, so
                // "/room/api/v1/presence/heartbeat?x=1" also matches. The heartbeat is answered
                // locally with a fixed 20-second interval and never reaches the network.
                if (routePath.equals("room/api/v1/presence/heartbeat")) {
                    callback.complete(0, "managed_by_native", new JSONObject()
                            .put("httpStatus", 200)
                            .put("body", new JSONObject()
                                    .put("code", 0)
                                    .put("data", new JSONObject()
                                            .put("managed_by_native", true)
                                            .put("heartbeat_interval_sec", 20))));
                    break;
                }
                String httpRequestId = payload.optString("requestId");
                RequestListener httpScope = new RequestListener();
                // Reusing a requestId cancels the earlier request with that id. Without a
                // requestId the request is never registered, so http_cancel cannot reach it.
                if (!StringUtils.isNullOrEmpty(httpRequestId)) {
                    RequestListener previous = pendingRequests.put(httpRequestId, httpScope);
                    if (previous != null) previous.cancel();
                }
                CoroutineRunner.launch(ImManager.getMainScope(), AppDispatchers.io(), null,
                        new HttpProxyCoroutine(this, callback, payload, client, httpScope, httpRequestId, null), 2);
                break;
            }
            case "http_cancel": {
                // An unknown or already finished requestId is still reported as success.
                RequestListener httpScope = pendingRequests.remove(payload.optString("requestId"));
                if (httpScope != null) httpScope.cancel();
                callback.complete(0, "success", null);
                break;
            }
            case "im_replayState": {
                ImManager.publishCurrentState();
                callback.complete(0, "success", null);
                break;
            }
            case "live_restoreRecommendFeed": {
                RoomCoordinator host = ImManager.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                host.startFeedRefresh();
                callback.complete(0, "success", null);
                break;
            }
            default:
                BridgeLogger.warn("unknown action: " + action);
                callback.complete(404, "unknown action: " + action, null);
        }
    }

    /** Shared by live_exitToFeed and live_leaveRoom. */
    public static void exitToFeed(boolean keepPlayback, boolean roomClosed, BridgeCallback callback) {
        // With a feed coordinator, exit is delegated entirely. Otherwise the current room's ticket
        // is cancelled, the preview is stopped and gift playback is cleared.
        RoomCoordinator host = ImManager.imClient;
        if (host != null) {
            host.exitToFeed(keepPlayback, roomClosed, false);
            callback.complete(0, "exit_to_feed", null);
            return;
        }
        String feedRoom = ImManager.requireRtc().currentRoom;
        // A null current room cancels the ticket for "".
        ImManager.cancelTicket(feedRoom == null ? "" : feedRoom);
        RtcController rtc = ImManager.requireRtc();
        // The flag is read before stopPreview, mirroring live_previewStop.
        boolean feedResume = !rtc.suspended;
        rtc.stopPreview();
        rtc.runOnMain(new RtcResetCleanupTask(rtc, feedResume, 3));
        ImHandlerHost feedGift = ImManager.requireGift();
        feedGift.handler.post(new GiftCleanupTask(feedGift, 2));
        callback.complete(0, "success", null);
    }

    /**
     * With no coordinator or no snapshot, a minimal FEED shape with an empty roomId is returned.
     * errorMessage and session appear only when they are non-null.
     */
    private static JSONObject containerState() throws JSONException {
        RoomCoordinator host = ImManager.getImClient();
        LiveContainerSnapshot snapshot = host != null ? host.buildUiState() : null;
        if (snapshot == null) {
            return new JSONObject()
                    .put("mode", "FEED")
                    .put("roomId", "")
                    .put("playing", ImManager.requireRtc().playing);
        }
        JSONObject state = new JSONObject()
                .put("mode", snapshot.mode.name())
                .put("overlay", snapshot.getOverlay().name())
                .put("roomId", snapshot.roomId)
                .put("playing", snapshot.isPlaying())
                .put("rtcUpgradedInPlace", snapshot.isRtcUpgradedInPlace())
                .put("switchGeneration", snapshot.getSwitchGeneration())
                .put("capabilities", new JSONObject(snapshot.getCapabilities().toMap()));
        String errorMessage = snapshot.getErrorMessage();
        if (errorMessage != null) {
            state.put("errorMessage", errorMessage);
        }
        LiveEnterSession en = snapshot.getSession();
        if (en != null) {
            state.put("session", new JSONObject(en.toPayload()));
        }
        return state;
    }

    /**
     * Text must be 1 to 4096 chars. The label is cut to 64 chars, and an empty label becomes
     * "text". Any failure, including a missing clipboard service, reports 500.
     */
    private static void copyText(JSONObject payload, BridgeCallback callback) {
        String desc = payload.optString("text");
        if (StringUtils.isNullOrEmpty(desc)) {
            callback.complete(400, "text required", null);
            return;
        }
        if (desc.length() > 4_096) {
            callback.complete(400, "text too long", null);
            return;
        }
        String labelStr = payload.optString("label", "text");
        String label = StringUtils.truncate(64, labelStr);
        PayBridgeContext ns = ImManager.requireSystem();
        boolean successResult;
        if (!StringUtils.isNullOrEmpty(desc)) {
            try {
                Object systemService = ns.context.getSystemService("clipboard");
                ClipboardManager manager;
                if (systemService instanceof ClipboardManager) {
                    manager = (ClipboardManager) systemService;
                } else {
                    manager = null;
                }
                if (manager != null) {
                    manager.setPrimaryClip(ClipData.newPlainText(StringUtils.isNullOrEmpty(label) ? "text" : label, desc));
                    successResult = true;
                } else {
                    successResult = false;
                }
            } catch (Throwable e) {
                Log.w("SystemCapability", "copyText failed", e);
                successResult = false;
            }
        } else {
            successResult = false;
        }
        if (successResult) callback.complete(0, "success", null);
        else callback.complete(500, "copy failed", null);
    }

}
