/*
 * Keeps one RtcSlot per room id on a shared RtcEngineEx. preload creates a slot and joins its
 * connection. Each connection's SlotEvents posts its callbacks to mainHandler. The engine field is
 * set by preload, attachEngine and sync, and cleared by detachEngine. Render and rebind calls go
 * through the engine only while that field is set. sync decides which slot is heard, using
 * currentRoom, audioAllowed and each slot's visible flag; setRoomShown and markInUse keep that
 * flag up to date.
 */
package live.rtc;

import android.os.Handler;
import android.view.TextureView;

import app.dispatch.camera.CameraDispatchTask;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The registry of warm rooms: one extra RtcEngineEx connection (an {@link RtcSlot}) per preloaded
 * feed room, joined as a muted audience. RtcController keeps one as {@code roomRegistry}; the
 * slot tasks (FirstVideoFrameTask, DecodingFrameTask, FirstAudioFrameTask, RebindFrameTask,
 * SlotCleanupTask) run on the main thread from each connection's event handler. {@code rooms}
 * and {@code slots} are the same map, in join order; {@code currentRoom} is the room that plays.
 * Engine errors are logged, never thrown.
 */
public final class WarmRoomRegistry {
    public final Handler mainHandler;
    public final Function2 eventLog;
    public final Function1 logger;
    public final LinkedHashMap<String, RtcSlot> rooms = new LinkedHashMap<>();
    /**
     * An alias of rooms, not a copy: a put or remove through either name changes both.
     */
    public final LinkedHashMap<String, RtcSlot> slots = rooms;
    /**
     * May hold ids that have no slot, because setRoomShown records them either way; leave drops
     * the id.
     */
    public final Set<String> shownRooms = new HashSet<>();
    public String currentRoom;
    public boolean audioAllowed = true;
    public RtcEngineEx engine;
    public FirstFrameListener frameListener;
    public FirstFrameListener audioListener;
    /**
     * Incremented once per new slot in preload, so the first slot gets generation 1. Each slot's
     * generation is passed to its queued frame and rebind tasks.
     */
    public int slotGeneration;

    public WarmRoomRegistry(Handler mainHandler, Function2 eventLog, Function1 logger) {
        this.mainHandler = mainHandler;
        this.eventLog = eventLog;
        this.logger = logger;
    }

    // Kotlin callers' names for the same state (RoomPromoteTask).
    public String getPrimaryRoom() {
        return currentRoom;
    }

    public void setPrimaryRoom(String room) {
        currentRoom = room;
    }

    public boolean getPlaybackActive() {
        return audioAllowed;
    }

    public boolean hasRoom(String roomId) {
        return roomId != null && rooms.containsKey(roomId);
    }

    public boolean contains(String roomId) {
        return hasRoom(roomId);
    }

    public int warmCount() {
        // Counts every slot except the one for currentRoom. Example: rooms a, b, c with
        // currentRoom b gives 2; with currentRoom null, all 3 count.
        int count = 0;
        for (String room : rooms.keySet()) {
            if (!room.equals(currentRoom)) {
                count++;
            }
        }
        return count;
    }

    public boolean isRoomShown(String roomId) {
        return shownRooms.contains(roomId);
    }

    public void setRoomShown(String roomId, boolean shown) {
        // The id is recorded even when no slot exists, so a later markInUse still sees it; a
        // slot's visible flag changes only if the slot is present.
        if (shown) {
            shownRooms.add(roomId);
        } else {
            shownRooms.remove(roomId);
        }
        RtcSlot slot = rooms.get(roomId);
        if (slot != null) {
            slot.visible = shown;
        }
    }

    public TextureView viewOf(RtcSlot slot) {
        return slot == null ? null : slot.textureView;
    }

    public TextureView boundViewOf(RtcSlot slot) {
        return viewOf(slot);
    }

    public TextureView canvasFor(RtcSlot slot) {
        return viewOf(slot);
    }

    /** Puts the view under the room's slot; false when the room has no slot. */
    public boolean bindView(String roomId, TextureView view, boolean force) {
        RtcSlot slot = rooms.get(roomId);
        if (slot == null || view == null) {
            return false;
        }
        // Binding the same view again without force returns true and makes no engine call.
        if (slot.textureView == view && !force) {
            return true;
        }
        // The view is stored even when there is no engine or uid yet, so a later attachEngine or
        // refreshRenderer picks it up.
        slot.textureView = view;
        RtcEngineEx ex = engine;
        if (ex != null && slot.uid != 0) {
            refreshRenderer(ex, slot, "bind_view");
            // A RebindFrameTask is posted 300 ms later, carrying the slot's generation, view and
            // uid, in addition to the immediate refresh.
            mainHandler.postDelayed(new RebindFrameTask(this, slot, slot.generation, view, slot.uid), 300L);
        }
        return true;
    }

    /**
     * Not a query: it binds through bindView and returns the same result.
     */
    public boolean isBound(String roomId, TextureView view, boolean force) {
        return bindView(roomId, view, force);
    }

    /**
     * Joins the room's channel on a new connection as a muted audience (video subscribed, audio
     * not), so its first frame is ready before the room is shown. A room already warm only gets
     * the view. False when the engine refuses the join.
     */
    public boolean preload(RtcEngineEx ex, String roomId, String channel, String token, int localUid, int hostUid,
                           TextureView view) {
        // The engine is remembered even when the room is already warm.
        engine = ex;
        if (rooms.containsKey(roomId)) {
            return bindView(roomId, view, false);
        }
        RtcConnection connection = new RtcConnection(channel, localUid);
        RtcSlot slot = new RtcSlot(roomId, channel, connection, hostUid, localUid, JoinState.JOINING);
        slot.textureView = view;
        slot.generation = ++slotGeneration;
        slot.awaitingFirstFrame = true;
        // The slot enters the map before joinChannelEx, so the join callback's rooms.get identity
        // check can find it.
        rooms.put(roomId, slot);
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.channelProfile = 1;
        options.clientRoleType = 2;
        options.audienceLatencyLevel = 1;
        options.publishMicrophoneTrack = Boolean.FALSE;
        options.publishCameraTrack = Boolean.FALSE;
        // Audio is not subscribed at join; setSlotAudio turns it on later, for the audible slot
        // only.
        options.autoSubscribeAudio = Boolean.FALSE;
        options.autoSubscribeVideo = Boolean.TRUE;
        options.token = token;
        int code;
        try {
            code = ex.joinChannelEx(token, connection, options, new SlotEvents(slot));
        } catch (Throwable e) {
            // An exception from the engine is folded into code -1, so both failure paths take the
            // same cleanup.
            code = -1;
        }
        if (code != 0) {
            // Removing the slot again means a retry with the same room id starts a fresh join
            // instead of only binding the view.
            rooms.remove(roomId);
            logger.invoke("RTC_EX_PRELOAD_FAIL room=" + roomId + " code=" + code);
            return false;
        }
        slot.subscribed = true;
        logger.invoke("RTC_EX_PRELOAD room=" + roomId + " ch=" + channel + " uid=" + localUid + " host=" + hostUid);
        return true;
    }

    public void muteSlotAudio(RtcEngineEx ex, RtcSlot slot, String reason) {
        try {
            // Mutes the whole connection, and also the bound uid once it is known. Engine
            // exceptions are swallowed, and the mute is logged either way.
            ex.muteAllRemoteAudioStreamsEx(true, slot.connection);
            if (slot.uid != 0) {
                ex.muteRemoteAudioStreamEx(slot.uid, true, slot.connection);
            }
        } catch (Throwable ignored) {
        }
        logger.invoke("RTC_EX_AUDIO_MUTE room=" + slot.roomId + " reason=" + reason);
    }

    public void muteAudio(RtcEngineEx ex, RtcSlot slot, String reason) {
        muteSlotAudio(ex, slot, reason);
    }

    public void setSlotAudio(RtcEngineEx ex, RtcSlot slot, boolean enabled, String reason) {
        try {
            ChannelMediaOptions options = new ChannelMediaOptions();
            // Only enabling lifts the connection-wide and per-uid mutes; disabling only stops
            // auto-subscribing and leaves any earlier mute in place.
            options.autoSubscribeAudio = enabled;
            ex.updateChannelMediaOptionsEx(options, slot.connection);
            if (enabled) {
                ex.muteAllRemoteAudioStreamsEx(false, slot.connection);
                if (slot.uid != 0) {
                    ex.muteRemoteAudioStreamEx(slot.uid, false, slot.connection);
                }
            }
        } catch (Throwable ignored) {
        }
        logger.invoke("RTC_EX_AUDIO_SUB room=" + slot.roomId + " enabled=" + (enabled ? 1 : 0) + " reason=" + reason);
    }

    public void applyAudioState(RtcEngineEx ex, RtcSlot slot, boolean enabled, String reason) {
        setSlotAudio(ex, slot, enabled, reason);
    }

    public void setSlotVolume(RtcEngineEx ex, RtcSlot slot, int volume, String reason) {
        // With no uid bound there is nothing to adjust, so the call returns silently; reason is
        // not used.
        if (slot.uid == 0) {
            return;
        }
        try {
            ex.adjustUserPlaybackSignalVolumeEx(slot.uid, volume, slot.connection);
        } catch (Throwable ignored) {
        }
    }

    public void setVolume(RtcEngineEx ex, RtcSlot slot, int volume, String reason) {
        setSlotVolume(ex, slot, volume, reason);
    }

    /** Points the slot's remote canvas at its view and keeps its video subscribed. */
    public void refreshRenderer(RtcEngineEx ex, RtcSlot slot, String reason) {
        // Falls back to the first-frame uid when no user uid is bound. With neither uid, or with
        // no view, nothing happens.
        int uid = slot.uid != 0 ? slot.uid : slot.firstFrameUid;
        TextureView view = slot.textureView;
        if (uid == 0 || view == null) {
            return;
        }
        try {
            ex.setupRemoteVideoEx(new VideoCanvas(view, 1, uid), slot.connection);
            // Unmuting the remote video after re-pointing the canvas keeps the slot's video
            // flowing.
            ex.muteRemoteVideoStreamEx(uid, false, slot.connection);
            slot.subscribed = true;
        } catch (Throwable e) {
            logger.invoke("RTC_EX_RENDER_FAIL room=" + slot.roomId + " reason=" + reason);
        }
    }

    public void bindRemoteVideo(RtcEngineEx ex, RtcSlot slot, String reason) {
        refreshRenderer(ex, slot, reason);
    }

    public void bindUid(RtcSlot slot, int uid) {
        slot.uid = uid;
    }

    /** The first remote user of a warm slot (or its host) becomes the slot's uid and gets the canvas. */
    public void onUserJoined(RtcSlot slot, int uid) {
        // An empty uid takes the first joiner; after that, a joiner replaces it only if it equals
        // remoteUid. Example: uid 0, user 42 joins, so uid becomes 42; user 7 later replaces it
        // only when remoteUid is 7. The renderer is refreshed for every joiner.
        if (slot.uid == 0 || uid == slot.remoteUid) {
            bindUid(slot, uid);
        }
        RtcEngineEx ex = engine;
        if (ex != null) {
            refreshRenderer(ex, slot, "user_joined");
        }
    }

    public void recordFirstFrame(RtcSlot slot, int uid) {
        // firstFrameUid tracks the latest first frame, uid is filled only if still empty, and
        // ready is set in either case.
        slot.firstFrameUid = uid;
        if (slot.uid == 0) {
            slot.uid = uid;
        }
        slot.ready = true;
    }

    public void publishFrameState(RtcSlot slot) {
        // The ready value in this event reports firstFrameReported, not the ready flag set by
        // recordFirstFrame.
        eventLog.invoke("ex.frameState", "room=" + slot.roomId + " uid=" + slot.firstFrameUid + " ready="
                + (slot.firstFrameReported ? 1 : 0));
    }

    /**
     * Marks which slot is in use (the primary): it is the one on screen, so the remote gate may
     * give it its audio back. The others stay warm, visible only if shown.
     */
    public void markInUse(String roomId) {
        // A null or unknown roomId leaves every slot inactive and visible only through shownRooms;
        // currentRoom, which sync reads, is not changed here.
        for (RtcSlot slot : rooms.values()) {
            slot.active = slot.roomId.equals(roomId);
            slot.visible = slot.active || shownRooms.contains(slot.roomId);
        }
    }

    public SlotSnapshot snapshot(String roomId) {
        RtcSlot slot = rooms.get(roomId);
        if (slot == null) {
            return null;
        }
        // Prefers the bound uid and falls back to the first-frame uid, matching refreshRenderer;
        // an unknown room returns null.
        int remote = slot.uid != 0 ? slot.uid : slot.firstFrameUid;
        return new SlotSnapshot(slot.roomId, slot.channel, slot.remoteUid, remote, slot.textureView, slot.connection,
                slot.firstFrameReported, slot.joinState == JoinState.JOINED, slot.localUid);
    }

    public void attachEngine(RtcEngineEx ex) {
        engine = ex;
        for (RtcSlot slot : rooms.values()) {
            // Slots without a uid or a view are skipped inside refreshRenderer.
            refreshRenderer(ex, slot, "attach");
        }
    }

    /** Stops rendering every slot (canvases unbound) and forgets the engine; the connections stay. */
    public void detachEngine(RtcEngineEx ex) {
        for (RtcSlot slot : rooms.values()) {
            int uid = slot.uid != 0 ? slot.uid : slot.firstFrameUid;
            if (uid != 0) {
                try {
                    // A null view unbinds the renderer for that uid; failures are ignored so the
                    // loop still reaches every slot.
                    ex.setupRemoteVideoEx(new VideoCanvas(null, 1, uid), slot.connection);
                } catch (Throwable ignored) {
                }
            }
        }
        engine = null;
    }

    public void leave(RtcEngineEx ex, String roomId, String reason) {
        // Removing first makes a repeated leave a no-op, and makes this slot's still-queued join
        // callback fail its identity check.
        RtcSlot slot = rooms.remove(roomId);
        if (slot == null) {
            return;
        }
        slot.joinState = JoinState.LEAVING;
        slot.released = true;
        shownRooms.remove(roomId);
        // Clearing the playing room means the next sync mutes every remaining slot.
        if (roomId.equals(currentRoom)) {
            currentRoom = null;
        }
        try {
            ex.leaveChannelEx(slot.connection);
        } catch (Throwable ignored) {
        }
        logger.invoke("RTC_EX_LEAVE room=" + roomId + " reason=" + reason);
    }

    public void leaveAll(RtcEngineEx ex) {
        // The keys are copied because leave removes entries from rooms during the loop.
        for (String room : new ArrayList<>(rooms.keySet())) {
            leave(ex, room, "leave_all");
        }
    }

    /** Re-applies audio to every slot: only the current, shown room is heard, and only while audio is allowed. */
    public void sync(RtcEngineEx ex) {
        engine = ex;
        for (Map.Entry<String, RtcSlot> entry : rooms.entrySet()) {
            RtcSlot slot = entry.getValue();
            // Example: audioAllowed true, currentRoom b and slot b visible, so b gets audio and a
            // and c are muted; if b is hidden, all three are muted.
            boolean audible = audioAllowed && entry.getKey().equals(currentRoom) && slot.visible;
            if (audible) {
                setSlotAudio(ex, slot, true, "sync");
            } else {
                muteSlotAudio(ex, slot, "sync");
            }
        }
    }

    /** Engine callbacks of one slot's connection, handed to the main thread as the slot tasks. */
    final class SlotEvents extends IRtcEngineEventHandler {
        final RtcSlot slot;

        SlotEvents(RtcSlot slot) {
            this.slot = slot;
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Runs on the main thread. The identity check ignores a join that completes after its
            // slot was left or replaced by a newer preload of the same room.
            mainHandler.post(() -> {
                if (rooms.get(slot.roomId) == slot) {
                    slot.joinState = JoinState.JOINED;
                    slot.localUid = uid;
                    logger.invoke("RTC_EX_JOINED room=" + slot.roomId + " uid=" + uid);
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            mainHandler.post(new CameraDispatchTask(WarmRoomRegistry.this, slot, uid, 2));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // Both offline and leave post SlotCleanupTask; only the last argument differs between
            // the two.
            mainHandler.post(new SlotCleanupTask(WarmRoomRegistry.this, slot, 1));
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            mainHandler.post(new FirstVideoFrameTask(WarmRoomRegistry.this, slot, slot.generation, uid, width, height));
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            mainHandler.post(new DecodingFrameTask(WarmRoomRegistry.this, slot, slot.generation, uid, state));
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            mainHandler.post(new FirstAudioFrameTask(WarmRoomRegistry.this, slot, uid, elapsed));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            mainHandler.post(new SlotCleanupTask(WarmRoomRegistry.this, slot, 0));
        }
    }

    public List<String> warmRoomIds() {
        // Returns a copy in join order, so callers may leave rooms while iterating over it.
        return new ArrayList<>(rooms.keySet());
    }
}
