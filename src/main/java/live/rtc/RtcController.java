/*
 * Drives one RTC engine for watching live rooms as an audience member. It creates and destroys the
 * engine, joins channels on the main thread, and tags each join with a generation number so that
 * stale joins are dropped. When the same room and channel are requested again it renews the token
 * in place, and it binds the host's remote video to a TextureView: either an external page view or
 * one it builds inside fallbackContainer. A remote gate combines the background, feed-pause, h5,
 * ticket and app-access inputs into audio and video mutes, applied both to the primary connection
 * and to the warm rooms held by WarmRoomRegistry. Join bookkeeping (generation, pending host uid
 * and join generation) is guarded by lock; view and engine work is funnelled through runOnMain or
 * mainHandler, and the methods near the end forward to the core ones under the names other callers
 * use.
 */
package live.rtc;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

import app.bridge.DispatchLambda;
import kotlin.jvm.functions.Function2;
import app.chatroom.RoomPromoteTask;
import app.chatroom.RunOnMainTask;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import app.codec.LogConfig;
import app.dispatch.camera.CameraDispatchTask;
import app.live.capture.LiveContainerEventHandler;
import kotlin.jvm.internal.Ref;
import app.video.channel.CanvasBindingStore;
import kotlin.jvm.functions.Function0;
import lang.CancelToken;
import kotlin.jvm.internal.Intrinsics;
import state.AudioState;
import watchdog.JoinTimeoutRunnable;
import ui.MainThreadTask;

import util.Outlines;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zb.live.sdk.R;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns RtcEngine creation/teardown, channel join/leave and remote stream activation.
 */
public final class RtcController {
    /** Set while a private call owns the RTC engine; joins are refused meanwhile. */
    public static volatile boolean privateCallActive;

    /**
     * Set by activateRemote and cleared by leaveRoom, onStreamLost and resetRoomState; one of the
     * three flags isVideoReady and hasLiveStream require.
     */
    public boolean streamActive;
    /**
     * Latch that lets onStreamLost report a loss once; activateRemote clears it, so the next loss
     * is reported again. leaveRoom holds it true during teardown and leaves it false.
     */
    public boolean hostLost;
    /**
     * Decides whether onHostFirstFrame fires onFirstFrame; cleared on leave, stream loss and
     * resetRoomState so the next first frame is reported again.
     */
    public boolean firstFrameSeen;
    public boolean remoteReady;
    /**
     * True after the canvas was released (resetRemote, onStreamLost, leaveRoom); it makes
     * isBoundTo and isVideoReady fail until onCanvasBound or activateRemote clears it, and
     * bindRemote passes it as the force flag for an external view.
     */
    public boolean rebindPending;
    /**
     * Set by onCanvasBound, cleared whenever the remote view is torn down or replaced;
     * setupRemoteVideo rebinds an external view while it is false.
     */
    public boolean canvasBound;
    /**
     * The one frame poller bindCanvas posts while the cached binding has not reported a frame; a
     * non-null value stops a second poller from being posted, and cancelBindRetry removes it.
     */
    public FrameReadyPoller bindRetry;
    public PreDrawListener preDrawListener;
    /**
     * Removed from mainHandler by cancelPendingJoin, which activateRemote, onStreamLost, leaveRoom
     * and resetRoomState call, so the timeout cannot fire once the stream is up or the room is
     * gone.
     */
    public JoinTimeoutRunnable joinTimeout;
    /**
     * Join held back for later; runPendingJoin consumes it once and runs it only if its generation
     * still matches joinGeneration.
     */
    public JoinParams pendingJoin;
    public boolean joinDeferred;
    /**
     * Set by silenceDefault; while true, applyRemoteGate leaves the default channel's audio
     * subscription alone. leaveRoom resets it.
     */
    public boolean defaultSilenced;
    /**
     * Uid whose canvas silenceDefault unbinds; a call with uid 0 keeps the previous value.
     */
    public int defaultUid;
    /**
     * feedPaused, inBackground, h5Active, ticketRoom and appAccessRoom are the inputs of
     * applyRemoteGate; feedPaused and the two room ids hold back only audio, while inBackground
     * and h5Active hold back audio and video.
     */
    public boolean feedPaused;
    public boolean inBackground;
    public boolean h5Active;
    /**
     * A ticket room holds audio back when it is the current room or no room is current;
     * joinChannel also uses it to start with audio auto-subscribe off.
     */
    public String ticketRoom;
    public String appAccessRoom;
    public LiveContainerEventHandler onFirstFrame;
    public Function2 onRoomEvent;
    public LiveContainerEventHandler onRemoteVideo;
    public Function2 onStreamLost;
    public LiveContainerEventHandler onJoinFailed;
    public Function1 logSink;
    /**
     * When non-null, bindRemote and setupRemoteVideo render into this view instead of creating a
     * TextureView inside fallbackContainer, and updateCover may cover its sibling textures too.
     */
    public TextureView externalView;
    /**
     * Non-null means the current room runs on a warm-room ex connection; null means the engine's
     * default channel. Muting, binding, unbinding and token renewal all branch on it.
     */
    public RtcConnection rtcConnection;
    public int streamingTv;
    public Object viewBinder;
    /**
     * The only DelayedRebind posted by scheduleRebind; kept so the next call can remove it before
     * posting a new one.
     */
    public DelayedRebind pendingRebind;
    /**
     * Incremented by each scheduleRebind call and handed to the DelayedRebind it posts.
     */
    public int renderGeneration;
    /**
     * Preferred view for the pre-draw listener; attachPreDraw and removePreDraw fall back to
     * fallbackContainer when it is null.
     */
    public ViewGroup rootView;
    public FrameLayout fallbackContainer;
    public TextureView remoteView;
    /**
     * coveredView and coveredRoom record which view and room the current placeholder covers were
     * built for, so updateCover can reuse them instead of rebuilding.
     */
    public TextureView coveredView;
    public String coveredRoom;
    public RtcEngine engine;
    /**
     * Room id, channel and host uid are volatile so reads on any thread see the latest write;
     * snapshotSession copies them under lock together with the join generation.
     */
    public volatile String currentRoom;
    public volatile String currentChannel;
    public volatile int hostUid;
    public int remoteUid;
    /**
     * Required by applyRemoteGate before it touches engine mutes and by the token-renewal paths of
     * joinOrUpgrade; leaveRoom clears it.
     */
    public volatile boolean engineReady;
    public final Context context;
    public final Handler mainHandler;
    /**
     * Advanced by nextJoinGeneration on each rejoin; every queued join carries the value it was
     * created with and is dropped when it no longer matches.
     */
    public final AtomicInteger joinGeneration;
    public boolean gateEnabled;
    /**
     * Holds the warm rooms (RtcSlot per room id) that the gate mutes and restores and that
     * promoteToHost promotes.
     */
    public final WarmRoomRegistry roomRegistry;
    /**
     * Session state that shouldCover reads: its room id plus the paused and hidden flags decide
     * whether the remote view is covered.
     */
    public final AudioState sessionState;
    /**
     * Placeholder ImageViews that updateCover inserts above covered textures; clearCovers empties
     * it.
     */
    public final ArrayList fallbackViews;
    /**
     * Guards joinGeneration together with pendingHostUid and pendingJoinGen so a generation bump
     * and the join bookkeeping never interleave.
     */
    public final Object lock;
    /**
     * -1 means no pending value; joinChannel sets pendingJoinGen to its generation just before
     * calling the engine, and failure paths reset it only while it still holds that generation.
     */
    public volatile int pendingHostUid;
    public volatile int pendingJoinGen;
    /**
     * Its current entry is the CanvasBinding that bindCanvas resolves and isVideoReady compares
     * against the live view and surface on the default-channel path.
     */
    public final CanvasBindingStore bindCache;
    /**
     * Handed to the engine as its event handler in createEngine.
     */
    public final EngineEventHandler engineEvents;

    public RtcController(Context context) {
        this.context = context;
        // Bound to the main looper, so every post, delayed rebind and bind retry from this class
        // runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        joinGeneration = new AtomicInteger(0);
        gateEnabled = true;
        // The registry logs through this controller's log sink, so its lines reach logSink just
        // like the controller's own.
        roomRegistry = new WarmRoomRegistry(mainHandler, new DispatchLambda(2, this), msg -> {
            log((String) msg);
            return kotlin.Unit.INSTANCE;
        });
        sessionState = new AudioState();
        fallbackViews = new ArrayList<>();
        lock = new Object();
        // -1 marks that no host uid and no join generation are pending yet.
        pendingHostUid = -1;
        pendingJoinGen = -1;
        bindCache = new CanvasBindingStore(24);
        engineEvents = new EngineEventHandler(this);
        // The first frame of a warm room that came after its promotion is the host's first frame.
        roomRegistry.frameListener = (room, uid) -> {
            // Frames from warm rooms other than the current one are ignored; a frame only
            // activates the stream while the current room runs on an ex connection.
            if (room.equals(currentRoom) && rtcConnection != null) {
                onHostFirstFrame(uid, this);
            }
        };
    }

    /**
     * Mutes or restores remote audio/video depending on background, feed, H5 and ticket/app-access state.
     */
    public static final void applyRemoteGate(RtcController controller, String reason) {
        // ticketAudio becomes 1 (hold audio back) when a ticket room is set and either no room is
        // current or it is the current room. Example: ticketRoom "A" with currentRoom "B" gives 0;
        // with currentRoom null or "A" it gives 1.
        String ticketRoom = controller.ticketRoom;
        int ticketAudio;
        if (ticketRoom == null || controller.currentRoom != null && !Intrinsics.areEqual(controller.currentRoom, ticketRoom)) {
            ticketAudio = 0;
        } else {
            ticketAudio = 1;
        }
        // The app-access room follows the same rule as the ticket room and yields appAccessAudio.
        String appAccessRoom = controller.appAccessRoom;
        int appAccessAudio;
        if (appAccessRoom == null || controller.currentRoom != null && !Intrinsics.areEqual(controller.currentRoom, appAccessRoom)) {
            appAccessAudio = 0;
        } else {
            appAccessAudio = 1;
        }
        boolean background = controller.inBackground;
        int muteAudio;
        // Audio is muted if any of the five inputs holds it back, video only for background or h5.
        // Example: only feedPaused true gives audio=1, video=0.
        if (!background && !controller.feedPaused && !controller.h5Active && ticketAudio == 0 && appAccessAudio == 0) {
            muteAudio = 0;
        } else {
            muteAudio = 1;
        }
        int muteVideo;
        if (!background && !controller.h5Active) {
            muteVideo = 0;
        } else {
            muteVideo = 1;
        }
        // Mirrors the decision into the registry so warm-room code and isAudioMuted see the same
        // answer.
        controller.roomRegistry.audioAllowed = muteAudio == 0;
        RtcConnection connection = controller.rtcConnection;
        RtcEngineEx ex = controller.asRtcEngineEx();
        RtcEngine engine = controller.engine;
        // Engine-level mutes are applied only once the engine is ready. An ex connection gets
        // connection-scoped Ex calls, otherwise the default channel is muted; failures are logged
        // and swallowed so the warm-room handling below still runs.
        if (engine != null && controller.engineReady) {
            try {
                if (connection != null && ex != null) {
                    ex.muteAllRemoteAudioStreamsEx(muteAudio != 0, connection);
                    ex.muteAllRemoteVideoStreamsEx(muteVideo != 0, connection);
                } else {
                    engine.muteAllRemoteAudioStreams(muteAudio != 0);
                    engine.muteAllRemoteVideoStreams(muteVideo != 0);
                }
            } catch (Throwable e) {
                String message = "applyRemoteGate failed reason=".concat(reason);
                if (LogConfig.enabled) {
                    Log.e("LiveSDK.RTC", message, e);
                } else {
                    Log.e("LiveSDK.RTC", message);
                }
            }
        }
        // The labelled block lets the restore branch skip resubscribing the default channel once
        // it has restored a warm room's audio.
        gate: {
            if (muteAudio != 0) {
                // Muting goes through every warm slot, not just the current one, and first stores
                // the ex engine in the registry for its later calls.
                if (ex != null) {
                    WarmRoomRegistry registry = controller.roomRegistry;
                    registry.engine = ex;
                    LinkedHashMap rooms = registry.rooms;
                    for (Object item : rooms.entrySet()) {
                        RtcSlot slot = (RtcSlot) ((Map.Entry) item).getValue();
                        registry.muteSlotAudio(ex, slot, "feed_hide_mute");
                        registry.setSlotAudio(ex, slot, false, "feed_hide_mute");
                    }
                    registry.logger.invoke("RTC_FEED_AUDIO_MUTE_ALL count=" + rooms.size());
                }
                // The default channel's subscription is switched only when no ex connection is in
                // use and silenceDefault has not already dropped it.
                if (connection == null && controller.engineReady && !controller.defaultSilenced) {
                    controller.setDefaultAudioSubscribed(false);
                }
            } else {
                // Restoring gives audio back only to the registry's current room, and only when
                // that room is JOINED and visible; every other warm room stays muted.
                if (ex != null) {
                    WarmRoomRegistry registry = controller.roomRegistry;
                    if (registry.audioAllowed) {
                        registry.engine = ex;
                        String room = registry.currentRoom;
                        if (room != null) {
                            RtcSlot slot = (RtcSlot) registry.rooms.get(room);
                            if (slot != null) {
                                RtcConnection slotConnection = slot.connection;
                                if (slot.joinState == JoinState.JOINED && slot.visible) {
                                    registry.setSlotAudio(ex, slot, true, "feed_show_unmute");
                                    int uid = slot.uid;
                                    // The per-uid unmute and volume reset need a known uid; with
                                    // uid 0 only the connection-wide unmute is sent.
                                    if (uid != 0) {
                                        try {
                                            ex.muteRemoteAudioStreamEx(uid, false, slotConnection);
                                        } catch (Throwable ignored) {}
                                        registry.setSlotVolume(ex, slot, 100, "feed_show_unmute");
                                    }
                                    try {
                                        ex.muteAllRemoteAudioStreamsEx(false, slotConnection);
                                    } catch (Throwable ignored) {}
                                    registry.logger.invoke(Outlines.concat("RTC_FEED_AUDIO_RESTORE room=", room, " uid=")
                                            .append(slot.uid).toString());
                                    break gate;
                                }
                            }
                        }
                    }
                }
                // Reached when no warm slot was restored, including when no ex engine exists.
                if (connection == null && controller.engineReady && !controller.defaultSilenced) {
                    controller.setDefaultAudioSubscribed(true);
                }
            }
        }
        // One log line records the reason, both mute decisions, the inputs and whether an ex
        // connection was active.
        StringBuilder builder = new StringBuilder("RTC_REMOTE_GATE reason=");
        builder.append(reason);
        builder.append(" audio=");
        builder.append(muteAudio);
        builder.append(" video=");
        builder.append(muteVideo);
        builder.append(" bg=");
        builder.append(controller.inBackground ? 1 : 0);
        builder.append(" feedPaused=");
        builder.append(controller.feedPaused ? 1 : 0);
        builder.append(" h5=");
        Outlines.appendAll(builder, controller.h5Active ? 1 : 0, " ticketAudio=", ticketAudio, " appAccessAudio=");
        controller.log(builder.append(appAccessAudio).append(" ex=").append(connection == null ? 0 : 1).toString());
    }

    public static final RtcCallbackSession snapshotSession(RtcController controller) {
        RtcCallbackSession session;
        // Copying under lock gives a consistent generation, room, channel and host snapshot that a
        // concurrent rejoin cannot tear.
        synchronized (controller.lock) {
            session = new RtcCallbackSession(controller.joinGeneration.get(), controller.currentRoom,
                    controller.currentChannel, controller.hostUid, controller.pendingHostUid, controller.pendingJoinGen);
        }
        return session;
    }

    public static final void createEngine(RtcController controller, String appId) {
        // While a private call owns the engine, creating one throws instead of returning quietly.
        if (privateCallActive) {
            throw new IllegalStateException("RTC is owned by a private call");
        }
        // Creates at most one engine; a second call keeps the existing instance and ignores the
        // new appId.
        if (controller.engine == null) {
            RtcEngineConfig config = new RtcEngineConfig();
            // The application context is used, so the engine does not hold on to whatever activity
            // context the controller was built with.
            config.mContext = controller.context.getApplicationContext();
            config.mAppId = appId;
            config.mEventHandler = controller.engineEvents;
            controller.engine = RtcEngine.create(config);
            if (LogConfig.enabled) {
                // Only the length of appId is logged, not its value.
                Log.i("LiveSDK.RTC", "RtcEngine created appIdLen=" + appId.length());
            }
        }
    }

    /** Runs the deferred join if it still belongs to the current generation. */
    public static final void runPendingJoin(RtcController controller) {
        JoinParams params = controller.pendingJoin;
        if (params != null) {
            int generation = params.generation;
            // The pending join is cleared before the generation check, so a stale join is
            // discarded rather than kept for a later call.
            controller.pendingJoin = null;
            if (generation == controller.joinGeneration.get()) {
                controller.joinChannel(params);
                return;
            }
            if (LogConfig.enabled) {
                Log.w("LiveSDK.RTC", "drop pending join gen=" + params.generation + " current="
                        + controller.joinGeneration.get() + " room=" + params.roomId);
            }
        }
    }

    public static final void onHostFirstFrame(int uid, RtcController controller) {
        // activateRemote runs on every frame callback, but onFirstFrame fires only for the first
        // frame since firstFrameSeen was last cleared by leave, loss or resetRoomState.
        boolean seen = controller.firstFrameSeen;
        controller.activateRemote(uid);
        controller.firstFrameSeen = true;
        if (!seen) {
            if (LogConfig.enabled) {
                Log.i("LiveSDK.RTC", "host stream active uid=" + uid + " via=firstFrame");
            }
            LiveContainerEventHandler cb = controller.onFirstFrame;
            if (cb != null) {
                cb.invoke(uid);
            }
        }
    }

    /** Replaces any pending rebind with a new one posted 80 ms later. */
    public static final void scheduleRebind(RtcController controller, String reason, int uid) {
        Handler handler = controller.mainHandler;
        // Each call raises renderGeneration and removes the previous DelayedRebind, so only the
        // last of several quick calls runs. Example: three calls within 80 ms leave one task
        // carrying the generation of the third.
        int generation = ++controller.renderGeneration;
        DelayedRebind pending = controller.pendingRebind;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        CancelToken token = new CancelToken();
        handler.postDelayed(controller.pendingRebind = new DelayedRebind(generation, controller, reason, token, uid), 80L);
    }

    public static TextureView findTextureView(View view) {
        // Depth-first search that checks the view itself first, then children in index order;
        // returns the first TextureView found or null.
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                TextureView found = findTextureView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Returns true if remoteView is already bound to (uid, holder) and can be reused. */
    public final boolean isBoundTo(int uid, FrameLayout holder) {
        TextureView tv = remoteView;
        // A view with zero width or height counts as not bound, so a view that has not been laid
        // out yet gets rebound.
        return tv != null && canvasBound && !rebindPending && remoteUid == uid
                && tv.getParent() == holder && tv.getWidth() > 0 && tv.getHeight() > 0;
    }

    public final boolean isVideoReadyFor(String roomId) {
        return Intrinsics.areEqual(currentRoom, roomId) && isVideoReady();
    }

    public final boolean isVideoReady() {
        // The ex path trusts the stream flags. The default-channel path also requires the cached
        // binding to match the current generation, room, uid, view and SurfaceTexture and to have
        // seen a frame. Example: after a rejoin the generation moves on, so an old binding with
        // frameReady true fails until bindCanvas resolves a new one.
        if (engineReady && streamActive && remoteReady) {
            TextureView view = remoteView;
            if (view != null && !rebindPending) {
                String room = currentRoom;
                if (room != null) {
                    if (rtcConnection == null) {
                        CanvasBindingStore store = bindCache;
                        int generation = joinGeneration.get();
                        int uid = remoteUid;
                        SurfaceTexture surface = view.getSurfaceTexture();
                        CanvasBinding binding = (CanvasBinding) store.current;
                        if (binding == null || !binding.frameReady || binding.generation != generation
                                || !Intrinsics.areEqual((String) binding.roomId, room) || binding.uid != uid
                                || binding.canvasView != view || binding.lastFrame != surface || surface == null) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void resetHostUid() {
        // Both pending values go back to -1 under lock, the same state nextJoinGeneration leaves.
        synchronized (lock) {
            pendingHostUid = -1;
            pendingJoinGen = -1;
        }
    }

    public final boolean isRoomRegistered(String roomId) {
        return roomRegistry.hasRoom(roomId);
    }

    public final boolean isRoomActive(String roomId) {
        // A warm room counts as active while JOINING or JOINED; an unknown room or any other state
        // gives false.
        RtcSlot slot = (RtcSlot) roomRegistry.rooms.get(roomId);
        if (slot != null) {
            JoinState state = slot.joinState;
            if (state != null && (state == JoinState.JOINING || state == JoinState.JOINED)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isExRoomCurrent(String roomId) {
        // True only when the current room runs on an ex connection and that room is still
        // registered as warm.
        return rtcConnection != null && Intrinsics.areEqual(currentRoom, roomId) && roomRegistry.hasRoom(roomId);
    }

    public final boolean isRoomInBackground(String roomId) {
        WarmRoomRegistry registry = roomRegistry;
        RtcSlot slot = (RtcSlot) registry.rooms.get(roomId);
        if (slot != null) {
            JoinState state = slot.joinState;
            // A JOINING room counts as background. A JOINED room counts when not shown: the
            // registry's current room is judged by slot.visible, other rooms by isRoomShown.
            if (state == JoinState.JOINING) {
                return true;
            }
            if (state == JoinState.JOINED) {
                return !(roomId.equals(registry.currentRoom) ? slot.visible : registry.isRoomShown(roomId));
            }
        }
        return false;
    }

    public final void joinRoom(int suggestedUid, int hostUid, String roomId, String channel, String token, String appId) {
        // Always starts a fresh join with a new generation; there is no in-place token renewal on
        // this path.
        rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
    }

    /**
     * Refreshes the token when already in the same channel and room; otherwise schedules a rejoin.
     * Returns true when the existing connection was kept.
     */
    public final boolean joinOrUpgrade(int suggestedUid, int hostUid, String roomId, String channel,
                                       String token, String appId) {
        // Refused while a private call owns the engine; the false result means nothing was kept.
        if (privateCallActive) {
            return false;
        }
        // Called off the main thread, the state checks below are skipped and a full rejoin is
        // queued instead.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            if (LogConfig.enabled) {
                Log.w("LiveSDK.RTC", "joinOrUpgrade called off main \u2014 scheduling fallback join");
            }
            joinRoom(suggestedUid, hostUid, roomId, channel, token, appId);
            return false;
        }
        // Ex path: same non-blank channel and same room keeps the connection. A blank token
        // returns true as is; any other token goes through renewTokenEx, which falls back to a
        // rejoin itself.
        if (rtcConnection != null && engineReady) {
            String channelNow = currentChannel;
            if (channelNow != null && !(channelNow == null || StringsKt.isBlank(channelNow)) && Intrinsics.areEqual(currentChannel, channel)
                    && Intrinsics.areEqual(currentRoom, roomId)
                    && (isVideoReady() || streamActive && remoteReady && remoteUid != 0)) {
                if ((token == null || StringsKt.isBlank(token))) {
                    log("RTC_UPGRADE_EX_RETAIN room=" + roomId + " ch=" + channel);
                    return true;
                }
                return renewTokenEx(suggestedUid, hostUid, roomId, channel, token, appId);
            }
        }
        if (rtcConnection != null && engineReady) {
            String channelNow = currentChannel;
            if (channelNow != null && !(channelNow == null || StringsKt.isBlank(channelNow)) && Intrinsics.areEqual(currentChannel, channel)
                    && Intrinsics.areEqual(currentRoom, roomId)) {
                if ((token == null || StringsKt.isBlank(token))) {
                    log("RTC_UPGRADE_EX_RETAIN room=" + roomId + " ch=" + channel);
                    return true;
                }
                return renewTokenEx(suggestedUid, hostUid, roomId, channel, token, appId);
            }
        }
        // Default-channel path: a renewal needs a non-blank token, so a blank token here falls
        // through to a rejoin. Example: same room and channel with token "" returns false after
        // queuing a rejoin.
        if (rtcConnection == null && engineReady && engine != null) {
            String channelNow = currentChannel;
            if (channelNow != null && !(channelNow == null || StringsKt.isBlank(channelNow)) && Intrinsics.areEqual(currentChannel, channel)
                    && Intrinsics.areEqual(currentRoom, roomId) && !(token == null || StringsKt.isBlank(token)) && streamActive
                    && remoteUid != 0) {
                return renewToken(suggestedUid, hostUid, roomId, channel, token, appId);
            }
        }
        if (rtcConnection == null && engineReady && engine != null) {
            String channelNow = currentChannel;
            if (channelNow != null && !(channelNow == null || StringsKt.isBlank(channelNow)) && Intrinsics.areEqual(currentChannel, channel)
                    && Intrinsics.areEqual(currentRoom, roomId) && !(token == null || StringsKt.isBlank(token))) {
                return renewToken(suggestedUid, hostUid, roomId, channel, token, appId);
            }
        }
        if (engineReady) {
            Intrinsics.areEqual(currentChannel, channel);
        }
        // Any other case (another room or channel, engine not ready, no current channel) starts a
        // new-generation join and reports that the connection was not kept.
        rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
        return false;
    }

    public final void leaveRoom() {
        // Pending join work and the join timeout are cancelled first, so nothing queued can run
        // against the room being left.
        playing = false;
        resetHostUid();
        pendingJoin = null;
        joinDeferred = false;
        cancelPendingJoin();
        engineReady = false;
        streamActive = false;
        hostLost = true;
        rebindPending = true;
        remoteReady = false;
        firstFrameSeen = false;
        // resetRemote runs while remoteUid and rtcConnection still hold the old values, so it
        // unbinds the canvas on the right path; remoteUid is zeroed only afterwards.
        resetRemote();
        remoteUid = 0;
        // Warm rooms are detached from the engine before the connection is dropped and the default
        // channel is left.
        RtcEngineEx ex = asRtcEngineEx();
        if (ex != null) {
            roomRegistry.detachEngine(ex);
        }
        rtcConnection = null;
        RtcEngine engineRef = engine;
        if (engineRef != null) {
            try {
                // Leave failures are swallowed so the room fields below are still cleared.
                engineRef.leaveChannel();
            } catch (Throwable ignored) {}
        }
        streamingTv = 0;
        currentRoom = null;
        currentChannel = null;
        hostUid = 0;
        // hostLost ends false so the next room's stream loss is reported; defaultSilenced and
        // defaultUid reset so the next join starts with default-channel audio handling enabled.
        hostLost = false;
        defaultSilenced = false;
        defaultUid = 0;
    }

    /**
     * Marks the host stream lost: releases the canvas and notifies onStreamLost.
     */
    public final void onStreamLost(String reason) {
        // The join timeout is cancelled even when the loss was already reported.
        cancelPendingJoin();
        if (!hostLost) {
            hostLost = true;
            boolean wasActive = streamActive;
            playing = false;
            int uid = remoteUid;
            // The reported uid falls back to hostUid when no remote uid was set. Example:
            // remoteUid 0 and hostUid 42 give the callback uid 42. It is read before resetRemote
            // and the zeroing below.
            if (uid == 0) {
                uid = hostUid;
            }
            streamActive = false;
            rebindPending = true;
            remoteReady = false;
            firstFrameSeen = false;
            resetRemote();
            remoteUid = 0;
            if (LogConfig.enabled) {
                Log.i("LiveSDK.RTC", "host stream lost reason=" + reason + " wasActive=" + wasActive);
            }
            String room = currentRoom;
            log("RTC_STREAM_LOST room=" + (room == null ? "" : room) + " reason=" + reason);
            Function2 cb = onStreamLost;
            if (cb != null) {
                cb.invoke(reason, uid);
            }
        }
    }

    public final void postOnMain(RtcCallbackSession session, String eventName, int uid, boolean cleanupOnDrop,
                                 Function0 action) {
        // Unlike runOnMain, this always posts, even on the main thread, and hands HostFetcher the
        // session snapshot, event name and uid along with the action.
        HostFetcher task = new HostFetcher(this, cleanupOnDrop, session, uid, eventName, action);
        mainHandler.post(task);
    }

    public final void attachRoomTexture(String roomId, TextureView texture, boolean force) {
        // Runs inline on the main thread, otherwise posted.
        runOnMain(new ControllerAction(this, roomId, texture, force));
    }

    /** Renews the token on the ex connection; falls back to a rejoin on any failure. */
    public final boolean renewTokenEx(int suggestedUid, int hostUid, String roomId, String channel, String token,
                                      String appId) {
        RtcEngineEx ex = asRtcEngineEx();
        RtcConnection connection = rtcConnection;
        // On success the token is updated on the existing ex connection, audio auto-subscribe is
        // requested, and room, channel and host are recorded. A non-zero code, an exception or a
        // missing ex connection each queue a rejoin and return false.
        if (ex != null && connection != null) {
            try {
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.token = token;
                options.autoSubscribeAudio = Boolean.TRUE;
                int code = ex.updateChannelMediaOptionsEx(options, connection);
                if (LogConfig.enabled) {
                    Log.i("LiveSDK.RTC", "renewTokenEx code=" + code + " room=" + roomId + " channel=" + channel);
                }
                if (code != 0) {
                    if (LogConfig.enabled) {
                        Log.w("LiveSDK.RTC", "renewTokenEx failed code=" + code + " \u2014 fallback rejoin");
                    }
                    log("RTC_RENEW_EX_FAIL code=" + code + " room=" + roomId);
                    rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
                    return false;
                }
                currentRoom = roomId;
                currentChannel = channel;
                this.hostUid = hostUid;
                log("RTC_RENEW_EX_OK room=" + roomId + " ch=" + channel);
                return true;
            } catch (Throwable e) {
                if (LogConfig.enabled) {
                    Log.e("LiveSDK.RTC", "renewTokenEx failed", e);
                } else {
                    Log.e("LiveSDK.RTC", "renewTokenEx failed");
                }
                log("RTC_RENEW_EX_FAIL reason=exception room=" + roomId);
                rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
                return false;
            }
        }
        log("RTC_RENEW_EX_FAIL reason=no_ex_connection room=" + roomId);
        rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
        return false;
    }

    /** Renews the token on the default channel; falls back to a rejoin on failure or host uid mismatch. */
    public final boolean renewToken(int suggestedUid, int hostUid, String roomId, String channel, String token,
                                    String appId) {
        try {
            RtcEngine engineRef = this.engine;
            // Renews on the default channel. A non-zero code or any exception, including one from
            // a missing engine, falls back to a rejoin.
            int code = engineRef.renewToken(token);
            if (LogConfig.enabled) {
                Log.i("LiveSDK.RTC", "renewToken code=" + code + " room=" + roomId + " channel=" + channel);
            }
            if (code != 0) {
                if (LogConfig.enabled) {
                    Log.w("LiveSDK.RTC", "renewToken failed code=" + code + " \u2014 fallback rejoin");
                }
                rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
                return false;
            }
            // Room and host uid are stored before the host check, and the channel is not updated
            // on this path.
            currentRoom = roomId;
            this.hostUid = hostUid;
            int uid;
            // The remote is kept when either uid is unknown or they match; a known host uid that
            // differs from the bound remote uid forces a rejoin. Example: hostUid 7 with remoteUid
            // 9 rejoins; hostUid 0 keeps the stream and rebinds it.
            if (hostUid == 0 || (uid = remoteUid) == 0 || uid == hostUid) {
                bindRemote(remoteUid);
                rebindPending = false;
                log("RTC_RENEW_OK room=" + roomId + " ch=" + channel);
                return true;
            }
            if (LogConfig.enabled) {
                Log.w("LiveSDK.RTC", "renewToken hostUid=" + hostUid + " != remoteUid=" + remoteUid + " \u2014 rejoin");
            }
            rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
            return false;
        } catch (Throwable e) {
            if (LogConfig.enabled) {
                Log.e("LiveSDK.RTC", "renewToken failed", e);
            } else {
                Log.e("LiveSDK.RTC", "renewToken failed");
            }
            rejoin(suggestedUid, hostUid, roomId, channel, token, appId);
            return false;
        }
    }

    public final void requestLayoutAll() {
        // Asks the root, the fallback container and the remote view to lay out again; null views
        // are skipped.
        View root = rootView;
        if (root != null) root.requestLayout();
        View eh = fallbackContainer;
        if (eh != null) eh.requestLayout();
        View rv = remoteView;
        if (rv != null) rv.requestLayout();
    }

    /** Removes the pending bindRetry callback and clears the cached binding. */
    public final void cancelBindRetry() {
        // Removing the callback and dropping the cached binding together makes isVideoReady fail
        // on the default path until the next bindCanvas.
        FrameReadyPoller r = bindRetry;
        if (r != null) mainHandler.removeCallbacks(r);
        bindRetry = null;
        bindCache.current = null;
    }

    /** Reuses the remoteView bound to the same uid and holder: keeps the surface, only relayouts and rebinds. */
    public final boolean rebindIfSame(int uid, FrameLayout holder) {
        TextureView tv = remoteView;
        // Reuse needs the same uid and the same parent; the existing surface is kept, and binding
        // happens again once layout and pre-draw fire.
        if (tv == null || remoteUid != uid || tv.getParent() != holder) return false;
        tv.getWidth();
        tv.getHeight();
        requestLayoutAll();
        attachPreDraw(tv, uid);
        return true;
    }

    public final void runOnMain(Function0 action) {
        // On the main thread the action runs before this returns, so callers there see its effects
        // at once; elsewhere it is posted and runs later.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            action.invoke();
            return;
        }
        RunOnMainTask task = new RunOnMainTask(action, 1);
        mainHandler.post(task);
    }

    /** Binds the view once it is laid out, watching both global layout and pre-draw. */
    public final void attachPreDraw(TextureView view, int uid) {
        // The previous listener is removed first so this controller keeps at most one pre-draw
        // listener on the root. Without a root or fallback container nothing is scheduled.
        removePreDraw();
        View root = rootView;
        if (root == null) {
            root = fallbackContainer;
            if (root == null) {
                return;
            }
        }
        // The same bind task is tried three ways: posted on the view, on the view's next global
        // layout, and on the root's next pre-draw, so it runs even if one of these never fires.
        CameraDispatchTask bind = new CameraDispatchTask(this, uid, view, 3);
        view.post(bind);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWatcher(view, bind));
        PreDrawListener listener = preDrawListener = new PreDrawListener(bind);
        root.getViewTreeObserver().addOnPreDrawListener(listener);
        requestLayoutAll();
    }

    public final void setRoomShown(String roomId, boolean shown) {
        // Applied on the main thread through RoomToggleTask.
        runOnMain(new RoomToggleTask(roomId, this, shown, 0));
    }

    public final void setDefaultAudioSubscribed(boolean enabled) {
        // Without an engine nothing changes and nothing is logged.
        RtcEngine engineRef = this.engine;
        if (engineRef == null) {
            return;
        }
        try {
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.autoSubscribeAudio = enabled;
            // Video auto-subscribe is kept on in both states; only audio is switched.
            options.autoSubscribeVideo = Boolean.TRUE;
            engineRef.updateChannelMediaOptions(options);
        } catch (Throwable ignored) {}
        int uid = remoteUid;
        // The per-uid mute of the current remote stream is set as well, when a remote uid is
        // known.
        if (uid != 0) {
            try {
                engineRef.muteRemoteAudioStream(uid, !enabled);
            } catch (Throwable ignored) {}
        }
        log(Outlines.around(enabled ? 1 : 0, "RTC_DEFAULT_AUDIO_SUB enabled=", " uid=").append(remoteUid).toString());
    }

    public final void setInBackground(boolean value) {
        // The background input of the gate is applied on the main thread.
        runOnMain(new GateFlagTask(this, value, 0));
    }

    public final void setH5Active(boolean value) {
        // The h5 input of the gate is applied on the main thread.
        runOnMain(new GateFlagTask(this, value, 2));
    }

    public final void setRemoteView(TextureView view) {
        TextureView previous = remoteView;
        // A replaced view is un-dimmed so a view that is handed back carries no dim state; setting
        // the same view again leaves it as is.
        if (previous != view && previous != null) {
            WeakHashMap effects = ViewDimmer.dimStates;
            ViewDimmer.setDimmed(previous, false, false);
        }
        remoteView = view;
    }

    public final void log(String msg) {
        // With no sink set, messages are dropped.
        Function1 sink = logSink;
        if (sink != null) {
            sink.invoke(msg);
        }
    }

    public final void setTicketAudio(String roomId, boolean enabled) {
        AuthMethod gate = AuthMethod.TICKET;
        // Applied on the main thread through ControllerAction with the TICKET method.
        runOnMain(new ControllerAction(this, gate, enabled, roomId));
    }

    /** Stops subscribing on the default channel while keeping the ex connections. */
    public final void silenceDefault(int uid, String reason) {
        RtcEngine engineRef = this.engine;
        // Without an engine nothing is silenced and defaultSilenced stays unchanged.
        if (engineRef == null) {
            return;
        }
        if (uid != 0) {
            defaultUid = uid;
        }
        try {
            ChannelMediaOptions options = new ChannelMediaOptions();
            // Audio and video auto-subscribe are both turned off on the default channel only; warm
            // ex connections are left untouched.
            options.autoSubscribeVideo = options.autoSubscribeAudio = Boolean.FALSE;
            engineRef.updateChannelMediaOptions(options);
        } catch (Throwable ignored) {}
        int silenced = defaultUid;
        // The last known default uid's canvas is released; with none ever recorded no canvas call
        // is made.
        if (silenced != 0) {
            try {
                engineRef.setupRemoteVideo(new VideoCanvas(null, 1, silenced));
            } catch (Throwable ignored) {}
        }
        // From here on applyRemoteGate skips the default channel's audio subscription until
        // leaveRoom resets the flag.
        defaultSilenced = true;
        StringBuilder builder = Outlines.concat("RTC_SILENCE_DEFAULT_KEEP_EX reason=", reason, " defaultUid=")
                .append(defaultUid).append(" room=");
        String room = currentRoom;
        log(builder.append(room == null ? "" : room).append(" ex=").append(roomRegistry.rooms.size()).toString());
    }

    public final void rejoin(int suggestedUid, int hostUid, String roomId, String channel, String token, String appId) {
        if (privateCallActive) {
            return;
        }
        // The generation is raised on the caller's thread before the join is queued, so earlier
        // queued joins and pending host data become stale at once; suspended is cleared because a
        // join is starting.
        int gen = nextJoinGeneration();
        suspended = false;
        runOnMain(new StartAudienceAction(gen, this, appId, channel, token, roomId, hostUid, suggestedUid));
    }

    public final boolean promoteToHost(String roomId) {
        // Only registered warm rooms can be promoted, and the engine must support the Ex calls.
        if (!roomRegistry.hasRoom(roomId)) {
            return false;
        }
        RtcEngineEx ex = asRtcEngineEx();
        if (ex == null) {
            log("RTC_PROMOTE_FAIL reason=engine_not_ex room=".concat(roomId));
            return false;
        }
        Ref.BooleanRef result = new Ref.BooleanRef();
        RoomPromoteTask task = new RoomPromoteTask(this, roomId, result, ex, 1);
        CountDownLatch done = new CountDownLatch(1);
        // The caller blocks until the promotion has run on the main thread. Called on the main
        // thread, runOnMain runs it inline, so the latch is already released and await returns at
        // once.
        runOnMain(() -> {
            try {
                task.invoke();
            } finally {
                done.countDown();
            }
            return kotlin.Unit.INSTANCE;
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the result is returned as it stands, which is
            // false if the task has not set it yet.
            Thread.currentThread().interrupt();
        }
        return result.element;
    }

    /** Advances the join generation and clears the pending host uid. */
    public final int nextJoinGeneration() {
        int gen;
        // Bumping the generation and clearing the pending values under one lock keeps
        // joinChannel's locked check from seeing a new generation with old pending data.
        synchronized (lock) {
            gen = joinGeneration.incrementAndGet();
            pendingHostUid = -1;
            pendingJoinGen = -1;
        }
        return gen;
    }

    /** Activates the remote stream for the given host uid and binds its canvas. */
    public final boolean activateRemote(int uid) {
        cancelPendingJoin();
        // The result is true when the stream was not already fully active and bound. Example: a
        // second call for the same uid right after the first returns false.
        boolean wasActive = streamActive && remoteReady && !rebindPending;
        hostLost = false;
        rebindPending = false;
        streamActive = true;
        remoteReady = true;
        // remoteUid is set before binding because bindCanvas only binds when the uid matches it.
        remoteUid = uid;
        bindRemote(uid);
        playing = true;
        TextureView tv = remoteView;
        // bindCanvas is called again on whatever view is current after bindRemote; it skips views
        // that are no longer current.
        if (tv != null) bindCanvas(tv, uid);
        return !wasActive;
    }

    /**
     * Shows the remote view; below API 31 covers it with placeholder images while the session asks for a cover.
     */
    public final void updateCover() {
        View container = fallbackContainer;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        TextureView view = remoteView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // From API 31 on, covering is done by dimming the view through ViewDimmer instead of
            // placeholder images, and any old images are removed.
            if (Build.VERSION.SDK_INT >= 31) {
                clearCovers();
                WeakHashMap effects = ViewDimmer.dimStates;
                ViewDimmer.setDimmed(view, shouldCover(), false);
                return;
            }
            if (!shouldCover()) {
                clearCovers();
                return;
            }
            String room = currentRoom;
            // Covers built for another view or room are dropped before the reuse check.
            if (coveredView != view || !Intrinsics.areEqual(coveredRoom, room)) {
                clearCovers();
            }
            ImageView cover = (ImageView) CollectionsKt.firstOrNull(fallbackViews);
            boolean reusable = false;
            // Existing covers are reused only when all of them are still attached and were built
            // for this view and room; otherwise they are rebuilt.
            if (cover != null) {
                boolean attached = true;
                for (int i = 0; i < fallbackViews.size(); i++) {
                    if (((ImageView) fallbackViews.get(i)).getParent() == null) {
                        attached = false;
                        break;
                    }
                }
                reusable = attached && coveredView == view && Intrinsics.areEqual(coveredRoom, currentRoom);
            }
            if (!reusable) {
                clearCovers();
                Iterable targets;
                // An external view also covers sibling textures found under its grandparent, so
                // every texture on that page is hidden; without a parent or grandparent only the
                // view itself is covered.
                if (view != externalView) {
                    targets = CollectionsKt.listOf(view);
                } else {
                    ViewParent parent = view.getParent();
                    ViewGroup host = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (host == null) {
                        targets = CollectionsKt.listOf(view);
                    } else {
                        ViewParent grandParent = host.getParent();
                        ViewGroup outer = grandParent instanceof ViewGroup ? (ViewGroup) grandParent : null;
                        if (outer == null) {
                            targets = CollectionsKt.listOf(view);
                        } else {
                            // Cover every texture under the external view's grandparent.
                            ArrayList list = CollectionsKt.arrayListOf(new TextureView[]{view});
                            int childCount = outer.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                TextureView found = findTextureView(outer.getChildAt(i));
                                if (found != null && found != view && !list.contains(found)) {
                                    list.add(found);
                                }
                            }
                            targets = list;
                        }
                    }
                }
                Iterator iterator = targets.iterator();
                while (iterator.hasNext()) {
                    TextureView target = (TextureView) iterator.next();
                    ViewParent parent = target.getParent();
                    ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    // A target without a ViewGroup parent gets no cover.
                    if (group == null) {
                        continue;
                    }
                    ImageView image = new ImageView(target.getContext());
                    image.setBackgroundColor(0xFF000000);
                    image.setImageResource(R.drawable.live_cover_placeholder);
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    image.setClickable(false);
                    image.setFocusable(false);
                    // The cover goes directly above its target in the parent; if the target cannot
                    // be found it is added last, on top.
                    int index = group.indexOfChild(target);
                    if (index >= 0) {
                        index++;
                    } else {
                        index = group.getChildCount();
                    }
                    group.addView(image, index, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    fallbackViews.add(image);
                }
                // coveredView and coveredRoom are recorded only when at least one cover was added,
                // so a failed build is retried on the next call.
                if (fallbackViews.isEmpty()) {
                    cover = null;
                } else {
                    coveredView = view;
                    coveredRoom = currentRoom;
                    cover = (ImageView) CollectionsKt.first(fallbackViews);
                }
            }
            // Covers are made visible in case something hid them, whether they were reused or just
            // built.
            if (cover != null) {
                for (int i = 0; i < fallbackViews.size(); i++) {
                    ((ImageView) fallbackViews.get(i)).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void setupRemoteVideo(int uid, boolean force) {
        // External path: the canvas is bound only when forced, not yet bound, or the view changed;
        // the remote uid is stored before binding.
        TextureView external = externalView;
        if (external != null) {
            boolean sameView = remoteView == external;
            setRemoteView(external);
            remoteUid = uid;
            updateCover();
            if (force || !canvasBound || !sameView) {
                bindCanvas(external, uid);
                external.post(new MainThreadTask(10, this, external));
            }
            return;
        }
        // Without an engine the fallback path does nothing.
        if (engine != null) {
            FrameLayout container = fallbackContainer;
            if (container != null) {
                // Unforced calls reuse a bound view as is or rebind a same-parent view; a fresh
                // TextureView is built only when both fail or force is set.
                if (!force && isBoundTo(uid, container)) {
                    updateCover();
                    return;
                }
                if (force || !rebindIfSame(uid, container)) {
                    canvasBound = false;
                    removePreDraw();
                    remoteUid = uid;
                    resetRemoteVisuals();
                    // The container is emptied so exactly one remote TextureView lives in it.
                    container.removeAllViews();
                    TextureView view = new TextureView(container.getContext());
                    setRemoteView(view);
                    container.addView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    view.setSurfaceTextureListener(new SurfaceListener(this, uid, view));
                    // A view that is available and laid out is bound at once; otherwise binding
                    // waits for layout or pre-draw, and SurfaceListener watches the surface too.
                    if (view.isAvailable() && view.getWidth() > 0 && view.getHeight() > 0) {
                        bindCanvas(view, uid);
                    } else {
                        requestLayoutAll();
                        attachPreDraw(view, uid);
                    }
                    updateCover();
                    if (LogConfig.enabled) {
                        Log.i("LiveSDK.RTC", "setupRemoteVideo uid=" + uid + " force=" + force);
                    }
                }
            }
        }
    }

    public final void cancelPendingJoin() {
        // Removes the timeout whether or not it has already run, then forgets it.
        JoinTimeoutRunnable task = joinTimeout;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        joinTimeout = null;
    }

    public final void removePreDraw() {
        // Uses the same root choice as attachPreDraw so the listener is removed from the view it
        // was added to.
        View root = rootView;
        if (root == null) {
            root = fallbackContainer;
        }
        PreDrawListener listener = preDrawListener;
        if (root != null && listener != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(listener);
        }
        preDrawListener = null;
    }

    public final void clearCovers() {
        ArrayList covers = fallbackViews;
        for (int i = 0; i < covers.size(); i++) {
            ImageView cover = (ImageView) covers.get(i);
            // The drawable is released before each cover is removed from its parent, then the list
            // and the coverage record are cleared.
            cover.setImageDrawable(null);
            ViewParent parent = cover.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(cover);
            }
        }
        covers.clear();
        coveredView = null;
        coveredRoom = null;
    }

    public final void resetRemoteVisuals() {
        // Un-dimming applies only from API 31, where dimming replaces covers; covers are cleared
        // and the view made visible on every version.
        if (Build.VERSION.SDK_INT >= 31) {
            TextureView view = remoteView;
            if (view != null) {
                WeakHashMap effects = ViewDimmer.dimStates;
                ViewDimmer.setDimmed(view, false, false);
            }
        }
        clearCovers();
        View view = remoteView;
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }

    /** Binds the remote canvas for uid onto the view if it is still the current remote view. */
    public final void bindCanvas(TextureView view, int uid) {
        RtcEngine engineRef = this.engine;
        // Calls for a uid or view that is no longer current are ignored, so late posted binds
        // cannot attach a stale stream.
        if (engineRef != null && remoteUid == uid && remoteView == view) {
            updateCover();
            RtcConnection connection = rtcConnection;
            RtcEngineEx ex = asRtcEngineEx();
            if (connection != null && ex != null) {
                String room = currentRoom;
                // On an ex connection the registry binds the room's view first; the
                // connection-scoped canvas call is used only when there is no room or the registry
                // declined.
                if (room == null || !roomRegistry.bindView(room, view, false)) {
                    ex.setupRemoteVideoEx(new VideoCanvas(view, 1, uid), connection);
                }
            } else {
                String room = currentRoom;
                if (room != null) {
                    SurfaceTexture surface = view.getSurfaceTexture();
                    CanvasBindingStore store = bindCache;
                    CanvasBinding previous = (CanvasBinding) store.current;
                    int generation = joinGeneration.get();
                    Long timestamp;
                    // The surface timestamp is read defensively: a throw is turned into a failure
                    // result and becomes null instead of aborting the bind.
                    if (surface != null) {
                        Object value;
                        try {
                            value = surface.getTimestamp();
                        } catch (Throwable e) {
                            value = ResultKt.createFailure(e);
                        }
                        timestamp = (Long) (value instanceof Result.Failure ? null : value);
                    } else {
                        timestamp = null;
                    }
                    // The resolved binding combines generation, room, uid, view, surface and
                    // timestamp. If it is not the cached one, the old poller is removed, so a
                    // poller never watches a replaced binding.
                    CanvasBinding binding = store.resolve(generation, room, uid, view, surface, timestamp);
                    if (previous != binding) {
                        FrameReadyPoller poller = bindRetry;
                        if (poller != null) {
                            mainHandler.removeCallbacks(poller);
                        }
                        bindRetry = null;
                    }
                    // Poll until the bound surface delivers a frame.
                    if (!binding.frameReady && bindRetry == null) {
                        FrameReadyPoller poller = bindRetry = new FrameReadyPoller(this, view, uid, room, binding);
                        mainHandler.post(poller);
                    }
                }
                engineRef.setupRemoteVideo(new VideoCanvas(view, 1, uid));
            }
            // Runs after both paths, so bound flags and callbacks follow every accepted bind.
            onCanvasBound(view, uid);
        }
    }

    public final void onCanvasBound(TextureView view, int uid) {
        // Marks the canvas bound and clears rebindPending, which isVideoReady requires.
        updateCover();
        rebindPending = false;
        canvasBound = true;
        view.getWidth();
        view.getHeight();
        view.isAvailable();
        StringBuilder builder = new StringBuilder("RTC_CANVAS_BIND path=primary room=");
        String room = currentRoom;
        log(builder.append(room == null ? "" : room).append(" uidMatch=").append(uid == hostUid ? 1 : 0).append(" view=")
                .append(System.identityHashCode(view)).append(" size=").append(view.getWidth()).append('x')
                .append(view.getHeight()).append(" ex=").append(rtcConnection != null ? 1 : 0).toString());
        view.post(new MainThreadTask(10, this, view));
        // onRemoteVideo fires only when isVideoReady already holds at this point; on the default
        // path that also needs the cached binding to have seen a frame.
        if (uid != 0 && isVideoReady()) {
            LiveContainerEventHandler cb = onRemoteVideo;
            if (cb != null) {
                cb.invoke(uid);
            }
        }
    }

    /** Leaves the channel and destroys the RtcEngine instance. */
    public final void destroyEngine() {
        RtcEngine engineRef = engine;
        if (engineRef != null) {
            // The field is cleared before teardown so other methods see no engine while it is
            // being destroyed; leave and destroy failures do not stop the rest.
            engine = null;
            try {
                engineRef.leaveChannel();
            } catch (Throwable ignored) {}
            try {
                RtcEngine.destroy();
            } catch (Throwable t) {
                if (LogConfig.enabled) {
                    Log.e("LiveSDK.RTC", "RtcEngine.destroy failed", t);
                } else {
                    Log.e("LiveSDK.RTC", "RtcEngine.destroy failed");
                }
            }
            if (LogConfig.enabled) {
                Log.i("LiveSDK.RTC", "RtcEngine destroyed");
            }
        }
    }

    /** Unbinds the remote canvas and drops the remote view. */
    public final void resetRemote() {
        // With a known remote uid the canvas is released on the ex connection or the default
        // channel, matching how it was bound; failures are ignored.
        cancelBindRetry();
        int uid = remoteUid;
        if (uid != 0) {
            try {
                RtcConnection connection = rtcConnection;
                RtcEngineEx ex = asRtcEngineEx();
                if (connection != null && ex != null) {
                    ex.setupRemoteVideoEx(new VideoCanvas(null, 1, uid), connection);
                } else {
                    RtcEngine engineRef = this.engine;
                    if (engineRef != null) {
                        engineRef.setupRemoteVideo(new VideoCanvas(null, 1, uid));
                    }
                }
            } catch (Throwable ignored) {}
        }
        resetRemoteVisuals();
        canvasBound = false;
        removePreDraw();
        setRemoteView(null);
        // rebindPending becomes true so isBoundTo and isVideoReady fail until a new bind
        // completes, and the fallback container is emptied of the old view.
        rebindPending = true;
        ViewGroup container = fallbackContainer;
        if (container != null) {
            container.removeAllViews();
        }
    }

    public final RtcEngineEx asRtcEngineEx() {
        RtcEngine engineRef = this.engine;
        RtcEngineEx ex;
        // Returns null for a missing engine or one without Ex support, and logs the engine type
        // each time the latter happens.
        if (engineRef instanceof RtcEngineEx) {
            ex = (RtcEngineEx) engineRef;
        } else {
            ex = null;
        }
        if (ex == null && engineRef != null) {
            StringBuilder builder = new StringBuilder("RTC_ENGINE_EX_NULL type=");
            RtcEngine current = this.engine;
            log(builder.append(current != null ? current.getClass().getSimpleName() : null).toString());
        }
        return ex;
    }

    public final void bindRemote(int uid) {
        // With an external view the force flag is rebindPending, so a view released by resetRemote
        // is bound again.
        if (externalView != null) {
            setupRemoteVideo(uid, rebindPending);
            return;
        }
        FrameLayout container = fallbackContainer;
        // Fallback path: reuse a bound view, rebind a same-parent view, or set up a new one; with
        // neither an external view nor a container nothing happens.
        if (container != null) {
            if (isBoundTo(uid, container)) {
                updateCover();
                return;
            }
            if (!rebindIfSame(uid, container)) {
                setupRemoteVideo(uid, false);
            }
        }
    }

    /** Joins the channel as a muted audience member if the params still belong to the current generation. */
    public final void joinChannel(JoinParams p) {
        Integer one = 1;
        // Params from an older generation are dropped without joining or reporting failure.
        if (p.generation != joinGeneration.get()) {
            joinGeneration.get();
            return;
        }
        try {
            RtcEngine localEngine = engine;
            if (localEngine != null) {
                localEngine.enableVideo();
                localEngine.enableAudio();
                localEngine.muteLocalAudioStream(true);
                localEngine.muteLocalVideoStream(true);
                ChannelMediaOptions opts = new ChannelMediaOptions();
                opts.channelProfile = one;
                opts.clientRoleType = 2;
                String ticket = ticketRoom;
                // Audio stays off while the ticket room is the current room.
                opts.autoSubscribeAudio = !(ticket != null && (currentRoom == null || Intrinsics.areEqual(currentRoom, ticket)));
                opts.autoSubscribeVideo = Boolean.TRUE;
                opts.publishMicrophoneTrack = opts.publishCameraTrack = Boolean.FALSE;
                opts.audienceLatencyLevel = one;
                int generation = p.generation;
                boolean current = true;
                // The generation is checked again under lock and pendingJoinGen is set in the same
                // step, so a rejoin that bumps the generation meanwhile makes this join skip the
                // engine call.
                synchronized (lock) {
                    if (joinGeneration.get() != generation) {
                        current = false;
                    } else {
                        pendingHostUid = -1;
                        pendingJoinGen = generation;
                    }
                }
                if (current) {
                    int rc = localEngine.joinChannel(p.token, p.channel, p.uid, opts);
                    if (LogConfig.enabled) {
                        Log.i("LiveSDK.RTC", "joinChannel code=" + rc + " room=" + p.roomId + " channel=" + p.channel
                                + " uid=" + p.uid + " hostUid=" + p.hostUid);
                    }
                    // A non-zero join code clears pendingJoinGen only while it still belongs to
                    // this join, reports the code through onJoinFailed and leaves the room.
                    if (rc != 0) {
                        synchronized (lock) {
                            if (pendingJoinGen == p.generation) {
                                pendingJoinGen = -1;
                            }
                        }
                        LiveContainerEventHandler cb = onJoinFailed;
                        if (cb != null) {
                            cb.invoke("joinChannel failed code=" + rc);
                        }
                        leaveRoom();
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // An exception is handled like a failed code; the callback gets the exception message,
            // or "rtc join failed" when it has none.
            synchronized (lock) {
                if (pendingJoinGen == p.generation) {
                    pendingJoinGen = -1;
                }
            }
            if (LogConfig.enabled) {
                Log.e("LiveSDK.RTC", "executeJoinChannel failed", t);
            } else {
                Log.e("LiveSDK.RTC", "executeJoinChannel failed");
            }
            LiveContainerEventHandler cb = onJoinFailed;
            if (cb != null) {
                String message = t.getMessage();
                cb.invoke(message == null ? "rtc join failed" : message);
            }
            leaveRoom();
        }
    }

    /** Returns the newest registered room other than the current one, or null. */
    public final String nextRoomId() {
        WarmRoomRegistry registry = roomRegistry;
        // Keys are walked from the end of the registry's iteration order, returning the first that
        // is not the current room. Example: keys [A, B, C] with current C return B; with only C
        // registered the result is null.
        String current = registry.currentRoom;
        Set keys = registry.rooms.keySet();
        List list = CollectionsKt.toList(keys);
        Iterator iterator = CollectionsKt.asReversed(list).iterator();
        ListIterator delegate = list.listIterator(list.size());
        while (delegate.hasPrevious()) {
            String key = (String) delegate.previous();
            if (!Intrinsics.areEqual(key, current)) {
                return key;
            }
        }
        return null;
    }

    public final boolean shouldCover() {
        // True only when the session state names the current room and that room is paused or
        // hidden.
        AudioState state = sessionState;
        String room = currentRoom;
        String stateRoom = (String) state.roomId;
        return stateRoom != null && Intrinsics.areEqual(stateRoom, room) && (state.paused || state.hidden);
    }

    public final boolean isRoomBoundTo(String roomId, TextureView view) {
        // True when the room is registered, shown, and its slot renders into exactly this view.
        WarmRoomRegistry registry = roomRegistry;
        RtcSlot slot = (RtcSlot) registry.rooms.get(roomId);
        return slot != null && registry.isRoomShown(roomId) && registry.viewOf(slot) == view;
    }

    // ---- The names other parts of the SDK use for the members above ----

    /** Feed-player engine reuse switch (LiveConfig.feedPagerEngineReuse), set by LiveSDK. */
    public boolean engineReuse;

    public String getCurrentRoomId() {
        return currentRoom;
    }

    public String getRoomId() {
        return currentRoom;
    }

    public String getJoinedRoomId() {
        return currentRoom;
    }

    public String getChannel() {
        return currentChannel;
    }

    public void setChannel(String channel) {
        currentChannel = channel;
    }

    public String getChannelId() {
        return currentChannel;
    }

    public TextureView getPrimaryView() {
        return externalView;
    }

    public void setPrimaryView(TextureView view) {
        externalView = view;
    }

    /** In a room whose channel join has completed. */
    public boolean getJoined() {
        // Needs both a completed engine join and a room id.
        return engineReady && currentRoom != null;
    }

    public void refreshOverlay() {
        updateCover();
    }

    public void detachPreDraw() {
        removePreDraw();
    }

    public boolean canNotifyReady() {
        // Same test as isVideoReady, including the frame check on the default path.
        return isVideoReady();
    }

    public boolean isCurrentRoom(String roomId) {
        // Despite its name this asks whether video is ready for the room, not only whether it is
        // the current room.
        return isVideoReadyFor(roomId);
    }

    public boolean isInRoom(String roomId) {
        // True when the room is held as a warm room in the registry.
        return isRoomRegistered(roomId);
    }

    public boolean isRoomConnecting(String roomId) {
        // True while the warm room is JOINING or JOINED.
        return isRoomActive(roomId);
    }

    public boolean isRoomAwaitingAudio(String roomId) {
        // Uses the background test of isRoomInBackground.
        return isRoomInBackground(roomId);
    }

    public void bindRemoteView(String roomId, TextureView view, boolean force) {
        attachRoomTexture(roomId, view, force);
    }

    /** The room's remote stream is up on the primary channel, whether or not it has rendered yet. */
    public boolean hasLiveStream(String roomId) {
        // Unlike isVideoReadyFor, this does not check the view, the bind or a rendered frame.
        return Intrinsics.areEqual(currentRoom, roomId) && streamActive && remoteReady && remoteUid != 0;
    }

    public void joinChannel(int suggestedUid, int hostUid, String roomId, String channel, String token, String appId) {
        joinRoom(suggestedUid, hostUid, roomId, channel, token, appId);
    }

    public boolean updateChannelInPlace(int suggestedUid, int hostUid, String roomId, String channel, String token,
                                        String appId) {
        // Returns true only when the existing connection was kept.
        return joinOrUpgrade(suggestedUid, hostUid, roomId, channel, token, appId);
    }

    public void post(Function0 action) {
        // Runs inline on the main thread; unlike the five-argument postOnMain, it is not always
        // posted.
        runOnMain(action);
    }

    public void postOnMain(Function0 action) {
        runOnMain(action);
    }

    /** The feed pager paused (true) or playing: remote audio is held back while paused. */
    public void setVideoGate(boolean paused) {
        // The pause flag feeds the gate through GateFlagTask on the main thread.
        runOnMain(new GateFlagTask(this, paused, 1));
    }

    public void setFeedMode(boolean paused) {
        setVideoGate(paused);
    }

    /** Covers (or uncovers) the room's video while its session is hidden (the page's live_setVideoMasked). */
    public void setVideoMasked(String roomId, boolean masked) {
        runOnMain(() -> {
            // Session state is pointed at this room and its hidden flag set before the cover is
            // refreshed, so shouldCover judges this room.
            sessionState.roomId = roomId;
            sessionState.hidden = masked;
            updateCover();
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Holds the room's audio back (muted true, an app-access block) or lets it through: the gate's
     * app-access room, and the room's warm connection if it has one.
     */
    public void setRoomAudio(String roomId, boolean muted) {
        runOnMain(() -> {
            // The APP_ACCESS gate entry is applied first. Muting then reaches any registered warm
            // room, while unmuting reaches only the registry's current room and only when the gate
            // allows audio; both use the engine last stored in the registry.
            new ControllerAction(this, AuthMethod.APP_ACCESS, muted, roomId).invoke();
            RtcSlot slot = roomRegistry.rooms.get(roomId);
            RtcEngineEx ex = roomRegistry.engine;
            if (slot != null && ex != null) {
                if (muted) {
                    roomRegistry.muteSlotAudio(ex, slot, "access_blocked");
                } else if (roomRegistry.audioAllowed && roomId.equals(roomRegistry.currentRoom)) {
                    roomRegistry.setSlotAudio(ex, slot, true, "access_allowed");
                }
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The remote stream of the current room is playing (set on activation, cleared on leave or loss). */
    public boolean playing;

    /** The feed preview was stopped by the page (live_previewStop) and no join has started since. */
    public boolean suspended;

    /** The room the feed preview was asked to show; cleared when the preview stops. */
    public String previewTarget;

    /** Stops the feed preview: the current room's channel is left and the preview marked suspended. */
    public void stopPreview() {
        // The flags change on the caller's thread at once; leaving the room runs on the main
        // thread.
        suspended = true;
        previewTarget = null;
        playing = false;
        runOnMain(() -> {
            leaveRoom();
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The room playing as primary (the feed pager's name). */
    public String getPrimary() {
        return currentRoom;
    }

    /** The feed preview is paused. */
    public boolean getPreviewPaused() {
        return feedPaused;
    }

    /** Shows the primary room's video on a page texture of the feed pager. */
    public void attachSurface(TextureView texture) {
        externalView = texture;
        // With a known remote uid the new texture is bound at once with force; otherwise it is
        // only stored for the next bind.
        if (remoteUid != 0 && texture != null) {
            setupRemoteVideo(remoteUid, true);
        }
    }

    /** Binds the remote video again after the pager resumed, and refreshes the cover. */
    public void resumeRender() {
        // Rebinding is skipped when no remote uid is known; the cover is refreshed in both cases.
        if (remoteUid != 0) {
            bindRemote(remoteUid);
        }
        updateCover();
    }

    /** Clears the per-room playback state before another room's values are copied in (a promotion). */
    public void resetRoomState() {
        // Unlike leaveRoom, this keeps the engine, the connection, the room ids and the remote
        // view, and does not unbind the canvas; it only cancels pending work and resets flags.
        cancelPendingJoin();
        cancelBindRetry();
        removePreDraw();
        resetHostUid();
        pendingJoin = null;
        joinDeferred = false;
        streamActive = false;
        remoteReady = false;
        firstFrameSeen = false;
        hostLost = false;
        canvasBound = false;
        remoteUid = 0;
    }

    public void onRoomInfoChanged() {
        log("RTC_ROOM_INFO room=" + currentRoom + " ch=" + currentChannel + " host=" + hostUid);
    }

    // A private call takes the engine over: the live room's joins are cancelled, its channel is
    // left and its engine is destroyed, so the call creates its own.
    public void stopPlayback() {
        // Here only the join generation is advanced, which makes queued joins stale and clears the
        // pending host uid.
        nextJoinGeneration();
    }

    public void stopRecording() {
        // Leaves the current room with leaveRoom.
        leaveRoom();
    }

    public void releaseMedia() {
        // Destroys the engine with destroyEngine.
        destroyEngine();
    }

    /** The remote gate holds the room's audio back now (SdkRuntime.exitLive reads it before leaving). */
    public boolean isAudioMuted() {
        // Reads the mirror of the last gate decision, so it is correct only after applyRemoteGate
        // has run.
        return !roomRegistry.audioAllowed;
    }

    /** Runs the action where the engine is driven: the main thread. */
    public void runOnEngine(Function0 action) {
        // On the main thread the action runs inline, otherwise it is posted.
        runOnMain(action);
    }

    /** With restore, re-applies the remote gate so audio is no longer held back by the room just left. */
    public void restoreAudio(boolean restore) {
        if (restore) {
            // With false nothing happens; with true the gate is recomputed from the current
            // inputs.
            applyRemoteGate(this, "restore_audio");
        }
    }

    // The names RoomFeedController calls.

    /** The paid-preview lock holds the room's media back, as an app-access block does. */
    public void setAccessMode(String roomId, boolean locked) {
        // Applies the lock as an app-access block through setRoomAudio.
        setRoomAudio(roomId, locked);
    }

    public boolean isWarming(String roomId) {
        // True while the warm room is JOINING or JOINED.
        return isRoomConnecting(roomId);
    }

    public String secondary() {
        // The newest warm room other than the registry's current one, or null.
        return nextRoomId();
    }

    public WarmRoomRegistry getWarmPool() {
        return roomRegistry;
    }

    public boolean hasSurface() {
        // True when an external view is set; a view inside fallbackContainer does not count.
        return getPrimaryView() != null;
    }

    public void restore(boolean restore) {
        // Forwards to restoreAudio; false does nothing.
        restoreAudio(restore);
    }
}
