/*
 * Routes named bridge actions with JSON payloads to native subsystems reached through SdkRuntime,
 * such as auth, RTC, the room coordinator, gifts, clipboard, uploads, metrics and an HTTP proxy.
 * Each outcome is reported through BridgeCallback.complete with a numeric code, a message and an
 * optional JSON result. Synchronous cases validate input, act and complete at once. Asynchronous
 * cases launch a coroutine on SdkRuntime's main scope or post to the main looper, passing the
 * callback into that task. Instance state shared with those tasks is pendingRequests, used by
 * http_request and http_cancel, and lastJoinPayload with activeRoom, set by live_joinRoom.
 */
package app.bridge;

import app.account.AuthManager;
import app.codec.RoomListParser;
import app.codec.UrlResolver;
import app.feed.ContextCompanion;
import app.feed.ContextSnapshot;
import app.feed.EventReporter;
import app.gift.GiftCleanupTask;
import app.gift.GiftPriority;
import app.gift.GiftManager;
import app.live.capture.LiveContainerEventHandler;
import app.live.capture.PagePoster;
import app.live.capture.RoomEntryGate;
import app.logging.BridgeLogger;
import app.metrics.MetricsReporter;
import version.VersionInfo;
import app.pay.PayBridgeContext;
import app.scanner.RequestListener;
import datastore.ActionLambda;
import live.room.SyncRoomCoroutine;
import live.room.LiveContainerSnapshot;
import live.room.LiveEnterSession;
import live.room.PrefetchContinuation;
import live.room.RoomCoordinator;
import live.rtc.ControllerAction;
import live.rtc.AuthMethod;
import live.rtc.RtcController;
import live.rtc.GateFlagTask;
import live.rtc.RoomToggleTask;
import widget.BridgeCallback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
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

import kotlin.Pair;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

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
     * Static set shared by every BridgeHost. This code only adds to it, from
     * live_firstRechargePromptDismissal, and that action also reads it to report whether a viewer
     * has dismissed the prompt.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> dismissedViewerIds =
            ConcurrentHashMap.newKeySet();

    /**
     * Allowed media_upload purposes, compared after the purpose is trimmed and lowercased. For
     * example " Avatar " becomes "avatar" and passes, while "video" gets a 400.
     */
    public static final Set<String> uploadPurposes =
            SetsKt.setOf("avatar", "room_cover", "chat", "file", "common");

    /**
     * A single switch on the action name. Each case either completes the callback before returning
     * or hands the callback to a coroutine or posted task that completes it later. JSONException
     * from building a result object propagates to the caller. Names that match no case get 404.
     */
    public final void dispatch(String action, JSONObject payload, VersionInfo client, BridgeCallback callback)
            throws JSONException {

        switch (action) {
            case "auth_codeLogin": {
                // optJSONObject yields null both when body is missing and when it is not an
                // object, so a string body is also rejected with 400.
                JSONObject body = payload.optJSONObject("body");
                if (body == null) { callback.complete(400, "body required", null); return; }
                // Runs on the IO dispatcher, so dispatch returns before the login finishes. The
                // task owns the callback from here on.
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new AuthCodeLoginTask(this, callback, body, client, null));
                break;
            }
            case "auth_getSession": {
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new AuthStateTask(this, null, callback));
                break;
            }
            case "call_start": {
                // Uses the Main dispatcher, unlike the IO-bound auth tasks above.
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        new StartTorlanoCall(this, payload, callback, null));
                break;
            }
            case "call_cancelStart": {
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        new TorlanoReadyTask(callback, null));
                break;
            }

            case "user_pickImage": {
                // The BridgeAction built with tag 0 carries the callback and this host, so the
                // picker result is delivered through it rather than here.
                SdkRuntime.requireSystem().pickImage(new BridgeAction(0, callback, this));
                break;
            }
            case "chat_pickMedia": {
                String accept = "video".equals(payload.optString("kind")) ? "video/*" : "audio/*";
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        new PickerRequestCoroutine(this, callback, accept, null));
                break;
            }
            case "pay_openH5": {
                String url = payload.optString("url");
                // optString returns "" for a missing key, so pay_url is consulted only when url is
                // absent or empty.
                if (TextUtils.isEmpty(url)) url = payload.optString("pay_url");
                // Trimming happens after the fallback check. A url of only spaces is therefore not
                // replaced by pay_url, and it ends up empty and rejected with 400.
                url = StringsKt.trim(url).toString();
                if (TextUtils.isEmpty(url)) { callback.complete(400, "url required", null); return; }
                // The open is posted to the main looper and the callback travels with it. The
                // trailing 1 here versus 0 in customer_openH5 is the only difference between the
                // two posts.
                new Handler(Looper.getMainLooper()).post(new BridgeOpenTask(this, url, callback, 1));
                break;
            }
            case "customer_openH5": {
                // A null from UrlResolver ends the action with 400 and a fixed message, and
                // nothing is posted.
                String resolvedUrl = UrlResolver.resolve(payload.optString("url"));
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
                PayBridgeContext system = SdkRuntime.requireSystem();
                // openUrl's boolean is mapped directly to code 0 or -1.
                if (system.openUrl(url)) {
                    callback.complete(0, "success", null);
                    break;
                }
                callback.complete(-1, "open_url_failed", null);
                break;
            }
            case "im_connectExisting": {
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new ConnectStatusReporter(this, null, callback));
                break;
            }

            case "live_setScreenCapturePage": {
                String page = payload.optString("page");
                // The trimmed page is both posted and echoed back in the result.
                page = StringsKt.trim(page).toString();
                boolean roomVisible = payload.optBoolean("roomVisible", false);
                // The primary flow is held as a Function2 and cast to PagePoster. When none is
                // registered, the page is dropped but the call still reports success.
                Function2 h0 = SdkRuntime.getPrimaryFlow();
                if (h0 != null) {
                    ((PagePoster) h0).postPage(page, roomVisible);
                }
                callback.complete(0, "success",
                        new JSONObject().put("page", page).put("roomVisible", roomVisible));
                break;
            }
            case "live_prepareSecondary": {
                String page = StringsKt.trim(payload.optString("page")).toString();
                Function2 handler = SdkRuntime.getSecondaryFlow();
                // With no secondary flow registered, the caller still receives accepted true,
                // marked not_required.
                if (handler == null) {
                    callback.complete(0, "not_required", new JSONObject().put("accepted", true));
                    break;
                }
                ((BridgeAction) handler).invoke(page, new BridgeResultCallback(callback, 0));
                break;
            }
            case "live_previewStop": {
                // When the native feed coordinator exists, the preview is left running and the
                // call is acknowledged as ignored.
                if (SdkRuntime.getImClient() != null) {
                    callback.complete(0, "ignored_native_feed", null);
                    break;
                }
                RtcController rtc = SdkRuntime.requireRtc();
                // suspended is read before stopPreview, and its negation is what GateFlagTask
                // later applies on the main thread. Order: clear the target, stop, then post the
                // gate update.
                boolean suspended = rtc.suspended;
                rtc.previewTarget = null;
                rtc.stopPreview();
                rtc.runOnMain(new GateFlagTask(rtc, !suspended, 3));
                callback.complete(0, "success", null);
                break;
            }
            case "live_setPanelOpen": {
                // Either flag being true counts as open. Both default to false.
                boolean open = payload.optBoolean("open", false) || payload.optBoolean("blocking", false);
                Function1 h0 = SdkRuntime.getLogoutFlow();
                if (h0 != null) { ((LiveContainerEventHandler) h0).invoke(open); }
                callback.complete(0, "success", new JSONObject().put("open", open));
                break;
            }
            case "live_setHorizontalGestureLock": {
                boolean locked = payload.optBoolean("locked", false);
                // Unlike the neighbouring cases, this handler is read from the errorCallback field
                // directly rather than through a getter.
                LiveContainerEventHandler handler = SdkRuntime.errorCallback;
                if (handler != null) { handler.invoke(locked); }
                callback.complete(0, "success", new JSONObject().put("locked", locked));
                break;
            }
            case "live_setFeedVisible": {
                // Visibility defaults to true when absent. EventReporter is updated even if no
                // room flow is registered.
                boolean visible = payload.optBoolean("visible", true);
                EventReporter.setVisible(visible);
                Function1 handler = SdkRuntime.getRoomFlow();
                if (handler != null) { ((LiveContainerEventHandler) handler).invoke(visible); }
                callback.complete(0, "success", new JSONObject().put("visible", visible));
                break;
            }
            case "live_feedAcceptTrace": {
                String event = payload.optString("event");
                // A missing detail is traced as "".
                String detail = payload.optString("detail", "");
                EventReporter.trace(event, detail);
                callback.complete(0, "ok", null);
                break;
            }
            case "live_switchRoom": {
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                // A missing delta or a delta of 0 is rejected. Negative values pass through, so -1
                // and 1 both reach selectPage.
                int delta = payload.optInt("delta", 0);
                if (delta == 0) { callback.complete(400, "delta required", null); break; }
                host.selectPage(delta);
                callback.complete(0, "accepted", new JSONObject().put("delta", delta));
                break;
            }
            case "live_applyFeedPool": {
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                // roomId is used only when startRoomId is absent or empty.
                String startRoomId = payload.optString("startRoomId");
                if (TextUtils.isEmpty(startRoomId)) startRoomId = payload.optString("roomId");
                // An unparseable or missing feedContext falls back to RECOMMEND, so later code
                // never sees null here.
                ContextSnapshot feedContext = ContextCompanion.parse(payload.optString("feedContext"));
                if (feedContext == null) feedContext = ContextSnapshot.RECOMMEND;
                JSONArray source = payload.optJSONArray("rooms");
                if (TextUtils.isEmpty(startRoomId) || source == null || source.length() == 0) {
                    callback.complete(400, "startRoomId and rooms required", null);
                    break;
                }
                // The parsed list gets its own emptiness check, separate from the raw array's
                // length check above.
                ArrayList rooms = RoomListParser.parse(source);
                if (rooms.isEmpty()) {
                    callback.complete(400, "rooms empty", null);
                    break;
                }
                int page = payload.optInt("page", 1);
                boolean hasMore = payload.optBoolean("hasMore", false);
                BridgeLogger.info("BridgeDispatcher", "live_applyFeedPool context=" + feedContext + " roomId=" + startRoomId + " rooms=" + rooms.size() + " page=" + page + " hasMore=" + hasMore);
                // The prefetch runs later on Main. The success reply below is sent right after
                // launch, so it confirms acceptance, not that the pool was applied.
                BuildersKt.launch(SdkRuntime.mainScope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        new PrefetchContinuation(host, rooms, startRoomId, feedContext, page, hasMore, null));
                callback.complete(0, "success", new JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.getName()));
                break;
            }
            case "live_seamlessEnter": {
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host == null) {
                    callback.complete(400, "native feed coordinator missing", null);
                    break;
                }
                String roomId = payload.optString("roomId");
                // Unlike live_applyFeedPool there is no RECOMMEND default. A null context here
                // also stops the rooms from being parsed.
                ContextSnapshot feedContext =
                        ContextCompanion.parse(payload.optString("feedContext"));
                JSONArray source = payload.optJSONArray("rooms");
                ArrayList rooms = null;
                // rooms stays null unless both the array and a parsed context are present, and
                // JoinRoomAction receives that null.
                if (source != null && feedContext != null) {
                    rooms = RoomListParser.parse(source);
                }
                int page = payload.optInt("page", 1);
                boolean hasMore = payload.optBoolean("hasMore", false);
                boolean preferCurrentPool = payload.optBoolean("preferCurrentPool", false);
                int maxLookupPages = payload.optInt("maxLookupPages", 0);
                // An empty roomId is logged as current_feed. The timestamp comes from
                // SystemClock.elapsedRealtime, milliseconds since boot.
                String trace = "ENTER_ROOM source=seamless room="
                        + (TextUtils.isEmpty(roomId) ? "current_feed" : roomId)
                        + " t=" + SystemClock.elapsedRealtime();
                // The debug trace is emitted only when BridgeLogger.enabled is set, while the info
                // line below is always sent.
                if (BridgeLogger.enabled) BridgeLogger.debug("FeedAccept", trace);
                BridgeLogger.info("BridgeDispatcher", "live_seamlessEnter roomId=" + roomId
                        + " feedContext=" + feedContext
                        + " rooms=" + (rooms != null ? rooms.size() : null)
                        + " page=" + page + " hasMore=" + hasMore
                        + " preferCurrentPool=" + preferCurrentPool
                        + " maxLookupPages=" + maxLookupPages);
                // JoinRoomAction bundles every argument with the callback, so whichever path runs
                // it is responsible for completing the callback.
                JoinRoomAction enterAction = new JoinRoomAction(roomId, host, feedContext, rooms, page, hasMore, preferCurrentPool, maxLookupPages, callback);
                String entryId = payload.optString("entryId");
                // Without an entryId the entry runs immediately on the calling thread, with no
                // gate involved.
                if (TextUtils.isEmpty(entryId)) {
                    enterAction.invoke();
                    break;
                }
                RoomEntryGate gate = SdkRuntime.roomEntryGate;
                // When an entryId is given but no gate exists, the entry is not run and the caller
                // gets -1 room_entry_cancelled.
                if (gate == null) {
                    callback.complete(-1, "room_entry_cancelled", null);
                    break;
                }
                // The gate receives "submit" with an ActionLambda, tag 1, wrapping the action and
                // the callback, and decides when the action runs.
                gate.handle("submit", entryId, new ActionLambda(1, enterAction, callback));
                break;
            }
            case "live_prepareRoomEntry":
            case "live_roomEntryPainted":
            case "live_cancelRoomEntry": {
                String entryId = payload.optString("entryId");
                RoomEntryGate gate = SdkRuntime.roomEntryGate;
                // Both an entryId and a gate are required. Otherwise all three actions reply -1
                // room_entry_unavailable.
                if (TextUtils.isEmpty(entryId) || gate == null) {
                    callback.complete(-1, "room_entry_unavailable", null);
                    break;
                }
                // Maps the three action names to gate verbs. Any name reaching the last branch,
                // which here is only live_cancelRoomEntry, becomes "cancel".
                String gateAction = action.equals("live_prepareRoomEntry")
                        ? "prepare"
                        : action.equals("live_roomEntryPainted")
                        ? "painted"
                        : "cancel";
                gate.handle(gateAction, entryId, new BridgeResultCallback(callback, 1));
                break;
            }
            case "live_pageRendered": {
                // The page is trimmed as in live_setScreenCapturePage, but here it is posted to
                // the rtcFlow field, and only the page is echoed back.
                String page = payload.optString("page"); page = StringsKt.trim(page).toString();
                PagePoster rtcFlow = SdkRuntime.rtcFlow;
                if (rtcFlow != null) { rtcFlow.postPage(page, payload.optBoolean("roomVisible", false)); }
                callback.complete(0, "success", new JSONObject().put("page", page));
                break;
            }
            case "live_joinRoom": {
                // Shortcut for a repeat join. When the coordinator's mode is ROOM, its roomId
                // equals the requested one and RTC is playing, the RTC join is skipped. JoinImRoom
                // is launched on IO with the current state and carries the callback.
                if (SdkRuntime.imClient != null) {
                    RoomCoordinator current = SdkRuntime.imClient;
                    LiveContainerSnapshot currentState = current != null ? current.buildUiState() : null;
                    String currentMode = currentState != null && currentState.mode != null
                            ? currentState.mode.name()
                            : null;
                    // The mode is compared by its enum name. A null mode yields null and never
                    // matches.
                    if ("ROOM".equals(currentMode)
                            && Objects.equals(currentState.roomId, payload.optString("roomId"))
                            && SdkRuntime.requireRtc().playing) {
                        BridgeLogger.info("BridgeDispatcher",
                                "live_joinRoom skipped — already in room " + currentState.roomId);
                        BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                                new JoinImRoom(callback, currentState, this, null));
                        break;
                    }
                }
                String agoraRoomId = payload.optString("roomId");
                String agoraChannel = payload.optString("channel");
                String agoraToken = payload.optString("token");
                // A positive uid from the payload wins. Otherwise the stored chat user id is
                // parsed, and a null or non-numeric value gives uid 0.
                int rawUid = payload.optInt("uid", 0);
                int agoraUid;
                if (rawUid > 0) {
                    agoraUid = rawUid;
                } else {
                    Integer storedUid = StringsKt.toIntOrNull(SdkRuntime.requireTokenStore().agoraChatUserId);
                    agoraUid = storedUid != null ? storedUid : 0;
                }
                // hostUid: an Integer as is, a Long/Number/numeric String only within [0, 2^31).
                int hostUidNative = 0;
                // Worked cases: Integer -5 stays -5, Long 42 gives 42, Double 7.9 gives 7 through
                // longValue, "123" gives 123, and "2147483648" or "abc" leave 0.
                if (payload.has("hostUid") && !payload.isNull("hostUid")) {
                    Object hostUidValue = payload.opt("hostUid");
                    if (hostUidValue instanceof Integer) {
                        hostUidNative = ((Number) hostUidValue).intValue();
                    } else {
                        Long hostUidLong = null;
                        if (hostUidValue instanceof Number) {
                            hostUidLong = ((Number) hostUidValue).longValue();
                        } else if (hostUidValue instanceof String) {
                            hostUidLong = StringsKt.toLongOrNull((String) hostUidValue);
                        }
                        if (hostUidLong != null && 0L <= hostUidLong && hostUidLong < 2147483648L) {
                            hostUidNative = (int) (long) hostUidLong;
                        }
                    }
                }
                // The appId check comes first, so a missing login reports 500 even when the token
                // or channel is also missing.
                String appIdNative = SdkRuntime.requireTokenStore().agoraAppId;
                if (TextUtils.isEmpty(appIdNative)) {
                    callback.complete(500, "agora appId missing — login first", null);
                    break;
                }
                // The token and channel checks share one message, so the reply does not say which
                // one was missing.
                if (TextUtils.isEmpty(agoraToken)) {
                    callback.complete(400, "channel/token required", null);
                    break;
                }
                if (TextUtils.isEmpty(agoraChannel)) {
                    callback.complete(400, "channel/token required", null);
                    break;
                }
                // Only the appId length and whether a token is present are logged, not their
                // values.
                BridgeLogger.info("BridgeDispatcher",
                        "live_joinRoom roomId=" + agoraRoomId
                                + " channel=" + agoraChannel
                                + " rawUid=" + rawUid
                                + " uid=" + agoraUid
                                + " appIdLen=" + appIdNative.length()
                                + " tokenPresent=" + !TextUtils.isEmpty(agoraToken));
                // Each IM field tries camelCase, then snake_case, and where shown further aliases,
                // taking the first non-empty value.
                String imTokenJoin = payload.optString("imToken");
                if (TextUtils.isEmpty(imTokenJoin)) imTokenJoin = payload.optString("im_token");
                // Key order is imAppKey, im_app_key, appkey, app_key. If all are empty the value
                // is "".
                String imAppKeyJoin = payload.optString("imAppKey");
                if (TextUtils.isEmpty(imAppKeyJoin)) {
                    imAppKeyJoin = payload.optString("im_app_key");
                    if (TextUtils.isEmpty(imAppKeyJoin)) {
                        imAppKeyJoin = payload.optString("appkey");
                        if (TextUtils.isEmpty(imAppKeyJoin)) imAppKeyJoin = payload.optString("app_key");
                    }
                }
                // Key order is imUserId, im_user_id, userId, user_id.
                String imUserIdJoin = payload.optString("imUserId");
                if (TextUtils.isEmpty(imUserIdJoin)) {
                    imUserIdJoin = payload.optString("im_user_id");
                    if (TextUtils.isEmpty(imUserIdJoin)) {
                        imUserIdJoin = payload.optString("userId");
                        if (TextUtils.isEmpty(imUserIdJoin)) imUserIdJoin = payload.optString("user_id");
                    }
                }
                // With neither IM channel key set, the room id doubles as the IM channel.
                String imChannelJoin = payload.optString("imChannel");
                if (TextUtils.isEmpty(imChannelJoin)) {
                    imChannelJoin = payload.optString("im_channel");
                    if (TextUtils.isEmpty(imChannelJoin)) imChannelJoin = agoraRoomId;
                }
                // Both fields are volatile and written before the RTC join, so tasks reading them
                // see this join's payload and ticket.
                lastJoinPayload = payload;
                // The same ticket object is stored in activeRoom and passed to JoinLiveRoom.
                ImRoomIntentTicket ticket = activeRoom = SdkRuntime.createTicket(agoraRoomId);
                // The RTC join is called synchronously before the IM work is launched on IO. The
                // success reply below is sent without waiting for that IM task.
                SdkRuntime.requireRtc().joinRoom(agoraUid, hostUidNative, agoraRoomId, agoraChannel, agoraToken, appIdNative);
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new JoinLiveRoom(payload, imTokenJoin, imUserIdJoin, this, ticket, imAppKeyJoin, imChannelJoin, agoraRoomId, null));
                callback.complete(0, "success", new JSONObject().put("roomId", agoraRoomId));
                break;
            }
            case "live_setTicketAudioMuted": {
                boolean muted = payload.optBoolean("muted", false);
                // roomId falls back to room_id and may stay empty. The same fallback is repeated
                // in the next two cases.
                String roomArg = payload.optString("roomId");
                if (TextUtils.isEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = SdkRuntime.requireRtc();
                // The mute change is applied on the main thread through runOnMain, while the reply
                // is sent immediately.
                rtc.runOnMain(new RoomToggleTask(roomArg, rtc, muted, 1));
                callback.complete(0, "success", null);
                break;
            }
            case "live_setVideoMasked": {
                boolean masked = payload.optBoolean("masked", false);
                String roomArg = payload.optString("roomId");
                if (TextUtils.isEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = SdkRuntime.requireRtc();
                rtc.setVideoMasked(roomArg, masked);
                callback.complete(0, "success", null);
                break;
            }
            case "live_setAccessBlocked": {
                boolean blocked = payload.optBoolean("blocked", false);
                String roomArg = payload.optString("roomId");
                if (TextUtils.isEmpty(roomArg)) roomArg = payload.optString("room_id");
                RtcController rtc = SdkRuntime.requireRtc();
                // Three effects follow: an APP_ACCESS controller action on the main thread,
                // setRoomAudio with the blocked flag, and, if a coordinator exists, updateFeedRoom
                // with the inverse flag.
                rtc.runOnMain(new ControllerAction(rtc, AuthMethod.APP_ACCESS, blocked, roomArg));
                SdkRuntime.requireRtc().setRoomAudio(roomArg, blocked);
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host != null) {
                    host.updateFeedRoom(roomArg, !blocked);
                }
                callback.complete(0, "success", new JSONObject().put("blocked", blocked));
                break;
            }
            case "live_muteRemote": {
                // The payload key is "mute", not "muted" as in live_setTicketAudioMuted.
                boolean muted = payload.optBoolean("mute", false);
                SdkRuntime.requireRtc().setVideoGate(muted);
                callback.complete(0, "success", null);
                break;
            }
            case "live_requestHostTabSwitch": {
                String direction = payload.optString("direction");
                // The comparison is exact and case-sensitive. Anything besides "previous" or
                // "next", including a missing value, is rejected.
                if (!direction.equals("previous") && !direction.equals("next")) {
                    callback.complete(400, "invalid host tab direction", null);
                    break;
                }
                Function1 h0 = SdkRuntime.getHostTabFlow();
                if (h0 != null) { ((LiveContainerEventHandler) h0).invoke(direction); }
                callback.complete(0, "success", null);
                break;
            }
            case "live_getContainerState":
                callback.complete(0, "success", containerState());
                break;
            case "live_leaveRoom":
            case "live_exitToFeed": {
                // Playback is kept by default. roomClosed defaults to false.
                boolean keepPlayback = payload.optBoolean("keepPlayback", true);
                boolean roomClosed = payload.optBoolean("roomClosed", false);
                exitToFeed(keepPlayback, roomClosed, callback);
                break;
            }
            case "live_syncChatSession": {
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new ImMessageSender(this, payload, callback, null));
                break;
            }

            case "live_firstRechargePromptDismissal": {
                String viewerId = payload.optString("viewerId");
                if (TextUtils.isEmpty(viewerId)) {
                    callback.complete(400, "viewerId required", null);
                    break;
                }
                // With dismiss false or absent the call only queries, so the reply still reports
                // true for a viewer dismissed earlier.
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
                // The requested account must equal the session's accountSessionId. A mismatch is
                // reported as 1003 before anything is launched.
                String requestedAccountId = payload.optString("accountId");
                String currentAccountId = SdkRuntime.requireAuth().buildSessionPayload()
                        .optString("accountSessionId");
                if (!Objects.equals(requestedAccountId, currentAccountId)) {
                    callback.complete(1003, "account changed", null);
                    break;
                }
                // The login generation is captured now and passed to the coroutine, which runs on
                // the Default dispatcher.
                long connectGeneration = SdkRuntime.requireAuth().loginGeneration;
                BuildersKt.launch(SdkRuntime.mainScope, Dispatchers.getDefault(), CoroutineStart.DEFAULT,
                        new RoomJoinCoroutine(connectGeneration, this, payload, callback, null));
                break;
            }
            case "live_feed_refresh": {
                DeferredAction closeHandler = SdkRuntime.closeHandler;
                if (closeHandler != null) { closeHandler.invoke(); }
                callback.complete(0, "success", null);
                break;
            }
            case "live_setGlobalLiveAccess": {
                String accessMode = payload.optString("accessMode");
                // access_mode, defaulting to "free", is used when accessMode is absent or empty.
                if (TextUtils.isEmpty(accessMode)) accessMode = payload.optString("access_mode", "free");
                // The presence of entitled decides the source. When it is absent, active is read
                // instead, and both default to false.
                boolean entitled = payload.has("entitled")
                        ? payload.optBoolean("entitled", false)
                        : payload.optBoolean("active", false);
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host != null) {
                    host.pageController.setAccessMode(accessMode, entitled);
                }
                callback.complete(0, "success", new JSONObject()
                        .put("accessMode", accessMode)
                        .put("entitled", entitled));
                break;
            }
            case "live_setEntitlementLoading": {
                RoomCoordinator host = SdkRuntime.getImClient();
                // Without a coordinator nothing is launched, but the call still reports success.
                if (host != null) {
                    String roomId = payload.optString("roomId");
                    String requestId = payload.optString("requestId");
                    boolean loading = payload.optBoolean("loading");
                    BuildersKt.launch(SdkRuntime.mainScope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                            new SyncRoomCoroutine(loading, host, roomId, requestId, null));
                }
                callback.complete(0, "success", null);
                break;
            }
            case "gift_preload": {
                // Entries are trimmed and blank ones dropped, so the reported count is the number
                // actually passed to preload.
                ArrayList<String> urls = new ArrayList<>();
                JSONArray source = payload.optJSONArray("urls");
                if (source != null) {
                    int length = source.length();
                    for (int i = 0; i < length; i++) {
                        String url = StringsKt.trim(source.optString(i, "")).toString();
                        if (url.length() > 0) urls.add(url);
                    }
                }
                // Lowercased first, so "EVENT" matches. Any other value, including a missing one,
                // maps to BACKGROUND.
                String priority = payload.optString("priority").toLowerCase(Locale.ROOT);
                GiftPriority giftPriority = "event".equals(priority)
                        ? GiftPriority.EVENT
                        : "visible".equals(priority)
                        ? GiftPriority.VISIBLE
                        : GiftPriority.BACKGROUND;
                GiftManager giftHandler = SdkRuntime.requireGift();
                giftHandler.preload(urls, giftPriority);
                callback.complete(0, "success", new JSONObject().put("count", urls.size()));
                break;
            }
            case "gift_play": {
                String url = payload.optString("url");
                int count = payload.optInt("count", 1);
                // A count of 0 or less is raised to 1 before being used for playback and for the
                // TaskCallback.
                if (count < 1) count = 1;
                // full_screen takes precedence when present. Otherwise fullScreen is used, and
                // both default to true.
                boolean fullScreen =
                        payload.has("full_screen")
                                ? payload.optBoolean("full_screen", true)
                                : payload.optBoolean("fullScreen", true);
                GiftManager giftHandler = SdkRuntime.requireGift();
                // No reply is sent here. The TaskCallback carries the callback and the count and
                // completes it when playback reports back.
                giftHandler.play(url, count, fullScreen, new TaskCallback(callback, count, 0));
                break;
            }
            case "gift_stop": {
                GiftManager giftHandler = SdkRuntime.requireGift();
                // Cleanup is posted to the gift manager's own handler with tag 2, the same as in
                // exitToFeed, while the reply is immediate.
                giftHandler.handler.post(new GiftCleanupTask(giftHandler, 2));
                callback.complete(0, "success", null);
                break;
            }
            case "chat_subscribe": {
                String streamId = payload.optString("streamId");
                if (TextUtils.isEmpty(streamId)) {
                    callback.complete(400, "streamId required", null);
                    break;
                }
                // The generation is read before the lock and passed to PrivateChatStream along
                // with the stream id.
                long accountGeneration = SdkRuntime.requireAuth().loginGeneration;
                AuthManager auth = SdkRuntime.requireAuth();
                // Under the auth lock, any pending stream is cancelled (null argument) before the
                // new pair is registered. The new pair is registered only when streaming is
                // enabled.
                synchronized (auth) {
                    auth.cancelPendingLogin(null);
                    if (auth.getStreamEnabled()) {
                        RequestListener streamScope = new RequestListener();
                        auth.setPendingLogin(new Pair<>(streamId, streamScope));
                    }
                }
                // The stream runs on IO, and the caller is told "started" without waiting for it.
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new PrivateChatStream(this, streamId, payload, client, accountGeneration, null));
                callback.complete(0, "started", null);
                break;
            }
            case "chat_stop": {
                AuthManager existing = SdkRuntime.requireAuth();
                // The payload's streamId is passed as is and may be "". The reply is "stopped"
                // whatever that call does.
                existing.cancelPendingLogin(payload.optString("streamId"));
                callback.complete(0, "stopped", null);
                break;
            }
            case "app_close": {
                SdkRuntime.closeSdk();
                callback.complete(0, "success", null);
                break;
            }
            case "media_upload": {
                // localPath is read only when path is absent or empty.
                String mediaPubPath = payload.optString("path");
                if (TextUtils.isEmpty(mediaPubPath)) mediaPubPath = payload.optString("localPath");
                // Defaults to "chat", then is trimmed and lowercased before the uploadPurposes
                // check.
                String mediaPubPurpose = payload.optString("purpose", "chat");
                mediaPubPurpose = StringsKt.trim(mediaPubPurpose).toString().toLowerCase(Locale.ROOT);
                // The path is validated before the purpose, so a request missing both reports
                // "path required".
                if (TextUtils.isEmpty(mediaPubPath)) {
                    callback.complete(400, "path required", null);
                    break;
                }
                if (!uploadPurposes.contains(mediaPubPurpose)) {
                    callback.complete(400, "unsupported upload purpose", null);
                    break;
                }
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new MediaUploadTask(mediaPubPath, callback, mediaPubPurpose, this, client, null));
                break;
            }
            case "metrics_track": {
                String evName = payload.optString("name");
                JSONObject propObj = payload.optJSONObject("props");
                // LinkedHashMap keeps the props in JSON key order. Values are the raw objects from
                // opt, so nested objects and arrays stay as JSON types.
                Map<String, Object> eventProps = new LinkedHashMap<>();
                if (propObj != null) {
                    Iterator<String> keys = propObj.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        eventProps.put(k, propObj.opt(k));
                    }
                }
                MetricsReporter tracker = SdkRuntime.requireMetrics();
                tracker.track(evName, eventProps);
                callback.complete(0, "success", null);
                break;
            }
            case "metrics_flush": {
                // Only logs and acknowledges, with no call into MetricsReporter.
                BridgeLogger.info("BridgeDispatcher", "metrics_flush");
                callback.complete(0, "success", null);
                break;
            }
            case "http_request": {
                String path = payload.optString("path");
                // Path without query string and without '/' at the edge.
                String routePath = StringsKt.trimStart(StringsKt.substringBefore(path, '?', path), '/');
                // The heartbeat route is answered locally with a synthetic 200 body and no network
                // call. For example "/room/api/v1/presence/heartbeat?x=1" reduces to this route.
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
                // A scope is created for every request but registered only when a requestId is
                // given. Reusing an id cancels the earlier request's scope.
                RequestListener httpScope = new RequestListener();
                if (!TextUtils.isEmpty(httpRequestId)) {
                    RequestListener previous = pendingRequests.put(httpRequestId, httpScope);
                    if (previous != null) previous.cancel();
                }
                // The proxy coroutine receives the scope and the id together with the callback.
                BuildersKt.launch(SdkRuntime.getMainScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        new HttpProxyCoroutine(this, callback, payload, client, httpScope, httpRequestId, null));
                break;
            }
            case "http_cancel": {
                // The scope is removed before it is cancelled, so a second cancel finds nothing.
                // Unknown ids still get success.
                RequestListener httpScope = pendingRequests.remove(payload.optString("requestId"));
                if (httpScope != null) httpScope.cancel();
                callback.complete(0, "success", null);
                break;
            }
            case "im_replayState": {
                SdkRuntime.publishCurrentState();
                callback.complete(0, "success", null);
                break;
            }
            case "live_restoreRecommendFeed": {
                RoomCoordinator host = SdkRuntime.getImClient();
                if (host == null) { callback.complete(400, "native feed coordinator missing", null); break; }
                host.startFeedRefresh();
                callback.complete(0, "success", null);
                break;
            }
            default:
                // The action name is both logged and echoed back with code 404.
                BridgeLogger.warn("unknown action: " + action);
                callback.complete(404, "unknown action: " + action, null);
        }
    }

    /** Shared by live_exitToFeed and live_leaveRoom. */
    public static void exitToFeed(boolean keepPlayback, boolean roomClosed, BridgeCallback callback) {
        // With a native coordinator, the coordinator handles the exit. Otherwise the ticket is
        // cancelled, the preview stopped, the gate flag reposted and gift playback cleaned up.
        RoomCoordinator host = SdkRuntime.imClient;
        if (host != null) {
            // The third argument is always false on this path.
            host.exitToFeed(keepPlayback, roomClosed, false);
            callback.complete(0, "exit_to_feed", null);
            return;
        }
        // A null current room is passed to cancelTicket as "".
        String feedRoom = SdkRuntime.requireRtc().currentRoom;
        SdkRuntime.cancelTicket(feedRoom == null ? "" : feedRoom);
        RtcController rtc = SdkRuntime.requireRtc();
        // The same suspended-to-resume inversion as live_previewStop, read before stopPreview and
        // applied on the main thread.
        boolean feedResume = !rtc.suspended;
        rtc.stopPreview();
        rtc.runOnMain(new GateFlagTask(rtc, feedResume, 3));
        GiftManager feedGift = SdkRuntime.requireGift();
        feedGift.handler.post(new GiftCleanupTask(feedGift, 2));
        callback.complete(0, "success", null);
    }

    /**
     * Without a coordinator snapshot, a minimal FEED state is returned with an empty roomId and
     * RTC's playing flag.
     */
    private static JSONObject containerState() throws JSONException {
        RoomCoordinator host = SdkRuntime.getImClient();
        LiveContainerSnapshot snapshot = host != null ? host.buildUiState() : null;
        if (snapshot == null) {
            return new JSONObject()
                    .put("mode", "FEED")
                    .put("roomId", "")
                    .put("playing", SdkRuntime.requireRtc().playing);
        }
        // Capabilities are converted through toPayload into a JSON object. errorMessage and
        // session are added below only when present.
        JSONObject state = new JSONObject()
                .put("mode", snapshot.mode.name())
                .put("overlay", snapshot.getOverlay().name())
                .put("roomId", snapshot.roomId)
                .put("playing", snapshot.isPlaying())
                .put("rtcUpgradedInPlace", snapshot.isRtcUpgradedInPlace())
                .put("switchGeneration", snapshot.getSwitchGeneration())
                .put("capabilities", new JSONObject(snapshot.getCapabilities().toPayload()));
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
     * The text must be non-empty and at most 4,096 chars. The label is cut to 64 chars and falls
     * back to "text" when empty.
     */
    private static void copyText(JSONObject payload, BridgeCallback callback) {
        String desc = payload.optString("text");
        if (TextUtils.isEmpty(desc)) {
            callback.complete(400, "text required", null);
            return;
        }
        if (desc.length() > 4_096) {
            callback.complete(400, "text too long", null);
            return;
        }
        String labelStr = payload.optString("label", "text");
        String label = StringsKt.take(labelStr, 64);
        PayBridgeContext ns = SdkRuntime.requireSystem();
        boolean successResult;
        if (!TextUtils.isEmpty(desc)) {
            try {
                // A null or unexpected service fails the instanceof check and yields 500 "copy
                // failed".
                Object systemService = ns.context.getSystemService("clipboard");
                ClipboardManager manager;
                if (systemService instanceof ClipboardManager) {
                    manager = (ClipboardManager) systemService;
                } else {
                    manager = null;
                }
                if (manager != null) {
                    manager.setPrimaryClip(ClipData.newPlainText(TextUtils.isEmpty(label) ? "text" : label, desc));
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
