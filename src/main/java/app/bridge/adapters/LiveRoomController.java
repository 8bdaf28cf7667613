/*
 * Acts as one of several adapters chosen by the `kind` tag that each constructor sets, with
 * `target` holding a differently typed object per kind. Kind 5 reads and writes a cached domain
 * pool and pool endpoints as JSON in a SharedPreferences file. The pager callbacks treat `target`
 * as a RoomFeedController: they update EventReporter's static timing and sequence state, log, then
 * hand off to the controller. The ValueCallBack methods treat `target` as an EventTarget. Each
 * method casts `target` without checking `kind`, so calling one that doesn't match the constructed
 * kind throws ClassCastException.
 */
package app.bridge.adapters;

import app.domains.ClientDomainsResponse;
import app.domains.PoolEndpointState;

import app.bridge.ChatClientAction;

import app.codec.ServerConfigParser;
import app.codec.EndpointsParser;
import kotlin.ResultKt;

import live.room.RoomCoordinator;
import live.room.LiveMode;

import app.feed.EventReporter;
import app.feed.FeedListener;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zb.live.sdk.feed.LiveFeedPager;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import app.logging.BridgeLogger;

import kotlin.jvm.internal.Intrinsics;

import io.agora.ValueCallBack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import org.json.JSONObject;
import app.event.EventTarget;

public final class LiveRoomController implements ValueCallBack, FeedListener {
    /**
     * Set once per constructor: 5 for the preferences file, 6 for the derived HTTP client, 11 for
     * the executor; the two-argument constructor takes any value.
     */
    public final int kind;
    public Object target;

    public LiveRoomController(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Each `str` gets its own preferences file, opened in mode 0 (private) from the application
     * context.
     */
    public LiveRoomController(Context context, String str) {
        this.kind = 5;
        this.target = context.getApplicationContext().getSharedPreferences("live_sdk_client_config_pool_".concat(str), 0);
    }

    /**
     * Kind 11 stores only the executor service as `target`.
     */
    public LiveRoomController(ChatClientAction cameraCaptureActivity, ChatClientAction chatRoomActivity, ExecutorService executorService, app.chatroom.Scheduler scheduler) {
        this.kind = 11;
        this.target = executorService;
    }

    /**
     * newBuilder starts from the given client's settings. The copy follows no redirects, never
     * retries on connection failure and allows one second to connect.
     */
    public LiveRoomController(OkHttpClient httpClient) {
        this.kind = 6;
        Intrinsics.checkNotNullParameter(httpClient, "client");
        OkHttpClient.Builder httpClientBuilder = httpClient.newBuilder();
        httpClientBuilder.followRedirects(false);
        httpClientBuilder.followSslRedirects(false);
        httpClientBuilder.retryOnConnectionFailure(false);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(1L, timeUnit);
        this.target = httpClientBuilder.build();
    }

    /**
     * Returns null when nothing is cached and also when the JSON or the parser throws, so callers
     * cannot tell a missing pool from a corrupt one.
     */
    public final ClientDomainsResponse loadDomains() {
        Object result;
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        String string = sharedPreferences.getString("client.domains_json", null);
        Object domains = null;
        if (string == null) {
            return null;
        }
        try {
            // Any throwable is wrapped as a Kotlin Result failure, which the check below turns
            // into null.
            result = ServerConfigParser.parseServerConfig(new JSONObject(string));
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (!(result instanceof kotlin.Result.Failure)) {
            domains = result;
        }
        return (ClientDomainsResponse) domains;
    }

    /**
     * The preferences read is inside the try here, so a non-string value stored under the key also
     * yields null rather than an exception.
     */
    public final PoolEndpointState loadPoolEndpoints() {
        Object result;
        try {
            String string = ((SharedPreferences) this.target).getString("client.pool_endpoints", null);
            if (string != null) {
                result = EndpointsParser.parseEndpoints(new JSONObject(string));
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        return (PoolEndpointState) (!(result instanceof kotlin.Result.Failure) ? result : null);
    }

    /**
     * Marks the feed paused while dragging and cancels any pending settle job as a drag starts,
     * then logs and notifies the drag listener.
     */
    public final void onPagerDrag(boolean isDragging) {
        RoomFeedController roomFeedController = (RoomFeedController) this.target;
        roomFeedController.paused = isDragging;
        if (isDragging) {
            roomFeedController.cancelSettleJob();
        }
        Function0 modeState = ((RoomFeedController) this.target).getContainerModeProvider();
        String displayMode = "-";
        LiveMode mode;
        String strName;
        // The mode falls back to "-" when there is no provider or it returns null.
        if (modeState == null || (mode = (LiveMode) modeState.invoke()) == null || (strName = mode.name()) == null) {
            strName = "-";
        }
        LiveFeedPager liveFeedPager = ((RoomFeedController) this.target).feedPager;
        int currentIndex = liveFeedPager.currentIndex;
        // The offset is logged truncated to an int, so 12.7 appears as 12.
        float dragOffset = liveFeedPager.dragOffset;
        boolean scrollEnabled = liveFeedPager.getScrollEnabled();
        if (BridgeLogger.enabled) {
            if (!StringsKt.isBlank(strName)) {
                displayMode = strName;
            }
            if (isDragging) {
                EventReporter.log(util.Outlines.around(currentIndex, "PAGER_DRAG_START idx=",
                        " offset=").append((int) dragOffset).append(" scroll=").append(scrollEnabled).append(" mode=").append(displayMode)
                        .append(' ').append(EventReporter.snapshot()).toString());
            } else {
                EventReporter.log(util.Outlines.around(currentIndex, "PAGER_DRAG_END idx=",
                        " offset=").append((int) dragOffset).append(" mode=").append(displayMode).append(' ').append(EventReporter.snapshot())
                        .toString());
            }
        }
        // The listener runs whether or not logging is enabled.
        Function1 liveContainerEventHandler = ((RoomFeedController) this.target).pagerDragListener;
        if (liveContainerEventHandler != null) {
            liveContainerEventHandler.invoke(isDragging);
        }
    }

    public final void onPagerSettle(int index, FeedRoom feedRoom) {
        // A positive closedAt is cleared here so the close is reported only once, on the first
        // settle after it.
        if (EventReporter.closedAt > 0) {
            EventReporter.closedAt = 0L;
            EventReporter.log("ROOM_CLOSED phase=enter_post_reset reason=pager_settle " + EventReporter.snapshot());
        }
        String str = feedRoom.roomId;
        // Throws on a null roomId; by then only closedAt may have changed.
        Intrinsics.checkNotNull(str, "roomId");
        EventReporter.settleTime = SystemClock.elapsedRealtime();
        EventReporter.roomId = str;
        EventReporter.index = index;
        // Each settle gets a new sequence number, and the RTC_PERF line below is tagged with it.
        int sequence = EventReporter.sequence + 1;
        EventReporter.sequence = sequence;
        EventReporter.currentSequence = sequence;
        // Settling again on the same room with a recorded preload keeps preloadTime and joinTime,
        // so the ages logged below measure from that preload. A different room, or no preload,
        // clears every timing field.
        if (!EventReporter.lastRoomId.equals(str) || EventReporter.preloadTime <= 0) {
            EventReporter.preloadTime = 0L;
            EventReporter.joinTime = 0L;
            EventReporter.renderTime = 0L;
            EventReporter.audioTime = 0L;
            EventReporter.videoTime = 0L;
            EventReporter.readyTime = 0L;
        } else {
            EventReporter.renderTime = 0L;
            EventReporter.audioTime = 0L;
            EventReporter.videoTime = 0L;
            EventReporter.readyTime = 0L;
        }
        EventReporter.lastRoomId = str;
        StringBuilder sb = new StringBuilder();
        sb.append("PAGER_SETTLE seq=");
        util.Outlines.appendAll(sb, EventReporter.sequence, " index=", index, " room=");
        sb.append(str);
        sb.append(" source=pager t=");
        sb.append(EventReporter.settleTime);
        EventReporter.log(sb.toString());
        EventReporter.log("RTC_PERF phase=settle seq=" + EventReporter.currentSequence + " room=" + str + " preloadAge=" + EventReporter.age(EventReporter.preloadTime) + " joinAge=" + EventReporter.age(EventReporter.joinTime) + " " + EventReporter.snapshot());
        // Delegation happens only after EventReporter is fully updated, so the controller sees the
        // new sequence and room.
        RoomFeedController.handleSettle((RoomFeedController) this.target, index, feedRoom, 12);
    }

    /**
     * Both values go through one editor and one apply call, so they are written together,
     * asynchronously.
     */
    public final void saveDomains(ClientDomainsResponse response, String str) {
        Intrinsics.checkNotNullParameter(str, "activeOrigin");
        SharedPreferences.Editor editor = ((SharedPreferences) this.target).edit().putString("client.domains_json", response.toJson().toString());
        // Trailing slashes are stripped, so "base//" is stored as "base".
        String trimmedOrigin = StringsKt.trimEnd(str, new char[]{'/'});
        editor.putString("client.active_base_url", trimmedOrigin).apply();
    }

    /** Kind 5: the cached domain pool, as the domain router's callers name the read. */
    public final ClientDomainsResponse latestResponse() {
        return loadDomains();
    }

    /** Kind 5: stores a verified domain pool and the active origin (same as saveDomains). */
    public final void saveDomainPool(ClientDomainsResponse response, String activeOrigin) {
        saveDomains(response, activeOrigin);
    }

    /** Kind 5: the pool's preferences file. */
    public final SharedPreferences getPrefs() {
        return (SharedPreferences) this.target;
    }

    /**
     * Forwards the error code for every kind; the message is dropped.
     */
    @Override
    public final void onError(int code, String message) {
        ((EventTarget) this.target).fail(code);
    }

    @Override
    public final void onSuccess(Object obj) {
        // Only kind 10 reacts to success, by calling fail with 0; every other kind ignores it.
        switch (this.kind) {
            case 10:
                ((EventTarget) this.target).fail(0);
                break;
        }
    }
}
