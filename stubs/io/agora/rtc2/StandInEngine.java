/*
 * Simulates the RTC engine in memory. Each call only updates flags, canvases and the shared
 * channel maps under one lock, and the events a real engine derives from media, such as users
 * joining and first frames, are worked out from those maps instead. Engine-wide flags such as the
 * local video mute reach only the default session's broadcast.
 */
package io.agora.rtc2;

import android.os.SystemClock;
import android.view.View;
import io.agora.rtc2.video.VideoCanvas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Part of the Agora RTC stand-in: the one engine {@link RtcEngine#create} hands out. It holds the
 * default channel connection and the ex connections, each a {@link Session} registered with
 * {@link StandInNetwork}, and answers through the handlers as the real engine does. All state
 * changes happen under {@link StandInNetwork#LOCK}; callbacks run later on the network's event
 * thread.
 */
final class StandInEngine extends RtcEngineEx {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_NOT_INITIALIZED = -7;
    static final int ERR_INVALID_STATE = -8;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    // Remote video states and reasons as the real engine reports them: state 0 stopped, 2 decoding;
    // reason 2 network recovery, 3 local muted, 5 remote muted, 6 remote unmuted, 7 remote offline.
    static final int VIDEO_WIDTH = 720;
    static final int VIDEO_HEIGHT = 1280;

    final String appId;
    final List<IRtcEngineEventHandler> handlers = new ArrayList<>();
    final Map<Integer, View> defaultCanvases = new HashMap<>();
    final Map<String, Session> exSessions = new LinkedHashMap<>();
    final Random random = new Random();
    Session defaultSession;
    boolean destroyed;
    boolean audioEnabled;
    boolean videoEnabled;
    boolean localVideoEnabled = true;
    boolean previewing;
    boolean localAudioMuted;
    boolean localVideoMuted;
    boolean speakerphoneDefault;
    boolean speakerphone;
    View localView;

    StandInEngine(String appId) {
        this.appId = appId;
    }

    /** One channel connection: its options, what it has been told, and who it reports to. */
    final class Session {
        final String channel;
        final int localUid;
        final IRtcEngineEventHandler exHandler;
        final Map<Integer, View> canvases;
        final long joinedAt = SystemClock.elapsedRealtime();
        final Set<Integer> seen = new HashSet<>();
        final Set<Integer> firstVideo = new HashSet<>();
        final Set<Integer> firstAudio = new HashSet<>();
        final Set<Integer> mutedAudio = new HashSet<>();
        final Set<Integer> mutedVideo = new HashSet<>();
        final Map<Integer, Integer> volumes = new HashMap<>();
        String token;
        int role = 2;
        boolean subscribeAudio = true;
        boolean subscribeVideo = true;
        boolean allAudioMuted;
        boolean allVideoMuted;
        boolean publishCamera;

        Session(String channel, int localUid, String token, IRtcEngineEventHandler exHandler, Map<Integer, View> canvases) {
            this.channel = channel;
            this.localUid = localUid;
            this.token = token;
            this.exHandler = exHandler;
            this.canvases = canvases;
        }

        int elapsed() {
            return (int) (SystemClock.elapsedRealtime() - joinedAt);
        }

        void emit(Event event) {
            List<IRtcEngineEventHandler> targets = exHandler != null ? List.of(exHandler) : new ArrayList<>(handlers);
            StandInNetwork.post(() -> {
                for (IRtcEngineEventHandler h : targets) {
                    if (h != null) {
                        event.send(h);
                    }
                }
            });
        }

        /**
         * Only the token, role, both subscribe flags and camera publishing are applied.
         * channelProfile, audienceLatencyLevel and publishMicrophoneTrack are ignored here, though
         * the SDK acts on all of them.
         */
        void apply(ChannelMediaOptions o) {
            if (o == null) {
                return;
            }
            if (o.token != null) token = o.token;
            if (o.clientRoleType != null) role = o.clientRoleType;
            if (o.autoSubscribeAudio != null) subscribeAudio = o.autoSubscribeAudio;
            if (o.autoSubscribeVideo != null) subscribeVideo = o.autoSubscribeVideo;
            if (o.publishCameraTrack != null) publishCamera = o.publishCameraTrack;
        }

        /** A broadcaster is (or became) present: joined once, then its media as far as subscriptions allow. */
        void remoteJoined(int uid) {
            if (uid == localUid) {
                return;
            }
            if (seen.add(uid)) {
                int elapsed = elapsed();
                emit(h -> h.onUserJoined(uid, elapsed));
            }
            deliverMedia(uid);
        }

        void remoteLeft(int uid, int reason) {
            if (!seen.remove(uid)) {
                return;
            }
            firstVideo.remove(uid);
            firstAudio.remove(uid);
            int elapsed = elapsed();
            emit(h -> h.onRemoteVideoStateChanged(uid, 0, 7, elapsed));
            emit(h -> h.onUserOffline(uid, reason));
        }

        void remoteCamera(int uid, boolean on) {
            if (!seen.contains(uid)) {
                return;
            }
            int elapsed = elapsed();
            emit(h -> h.onUserMuteVideo(uid, !on));
            if (on) {
                deliverMedia(uid);
            } else {
                emit(h -> h.onRemoteVideoStateChanged(uid, 0, 5, elapsed));
                firstVideo.remove(uid);
            }
        }

        boolean cameraOn(int uid) {
            Map<Integer, Boolean> users = StandInNetwork.BROADCASTERS.get(channel);
            return users != null && Boolean.TRUE.equals(users.get(uid));
        }

        /** Reports decoding and the first frames that the subscriptions and mutes now allow. */
        void deliverMedia(int uid) {
            if (!seen.contains(uid)) {
                return;
            }
            int elapsed = elapsed();
            boolean video = subscribeVideo && !allVideoMuted && !mutedVideo.contains(uid) && cameraOn(uid);
            View view = canvases.get(uid);
            if (video && view != null && firstVideo.add(uid)) {
                emit(h -> h.onRemoteVideoStateChanged(uid, 2, 2, elapsed));
                emit(h -> h.onFirstRemoteVideoFrame(uid, VIDEO_WIDTH, VIDEO_HEIGHT, elapsed));
            }
            // Audio depends only on this session's subscription and mutes. The sender's microphone
            // and local audio mute are never checked, so a first audio frame is reported even for
            // a broadcaster that would send none in the SDK.
            boolean audio = subscribeAudio && !allAudioMuted && !mutedAudio.contains(uid);
            if (audio && firstAudio.add(uid)) {
                emit(h -> h.onFirstRemoteAudioFrame(uid, elapsed));
            }
        }

        void deliverAll() {
            for (int uid : new ArrayList<>(seen)) {
                deliverMedia(uid);
            }
        }

        void videoMuted(int uid) {
            if (seen.contains(uid) && firstVideo.remove(uid)) {
                int elapsed = elapsed();
                emit(h -> h.onRemoteVideoStateChanged(uid, 0, 3, elapsed));
            }
        }

        void tokenExpiring(boolean expired) {
            String current = token;
            emit(h -> h.onTokenPrivilegeWillExpire(current));
            if (expired) {
                emit(IRtcEngineEventHandler::onRequestToken);
            }
        }

        /** Enters the channel: connection states, joined, the broadcasters already there, and itself if it broadcasts. */
        void enter() {
            StandInNetwork.SESSIONS.add(this);
            emit(h -> h.onConnectionStateChanged(2, 0));
            emit(h -> h.onConnectionStateChanged(3, 1));
            int elapsed = elapsed();
            emit(h -> h.onJoinChannelSuccess(channel, localUid, elapsed));
            Map<Integer, Boolean> users = StandInNetwork.BROADCASTERS.get(channel);
            if (users != null) {
                for (int uid : new ArrayList<>(users.keySet())) {
                    remoteJoined(uid);
                }
            }
            broadcastSelf();
        }

        void broadcastSelf() {
            if (role != 1) {
                return;
            }
            Map<Integer, Boolean> users = StandInNetwork.BROADCASTERS.computeIfAbsent(channel, c -> new LinkedHashMap<>());
            boolean camera = publishCamera && videoEnabled && localVideoEnabled && !localVideoMuted;
            Boolean before = users.put(localUid, camera);
            for (Session other : StandInNetwork.sessionsIn(channel)) {
                if (other == this) {
                    continue;
                }
                if (before == null) {
                    other.remoteJoined(localUid);
                } else if (before != camera) {
                    other.remoteCamera(localUid, camera);
                }
            }
        }

        /** Leaves the channel; with {@code notify} the handler hears onLeaveChannel and the disconnect. */
        void exit(boolean notify) {
            StandInNetwork.SESSIONS.remove(this);
            Map<Integer, Boolean> users = StandInNetwork.BROADCASTERS.get(channel);
            if (users != null && role == 1 && users.remove(localUid) != null) {
                for (Session other : StandInNetwork.sessionsIn(channel)) {
                    other.remoteLeft(localUid, 0);
                }
            }
            if (notify) {
                IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
                stats.totalDuration = elapsed() / 1000;
                stats.users = seen.size() + 1;
                emit(h -> h.onLeaveChannel(stats));
                emit(h -> h.onConnectionStateChanged(1, 5));
            }
        }
    }

    interface Event {
        void send(IRtcEngineEventHandler handler);
    }

    private static String key(RtcConnection c) {
        return c.channelId + "#" + c.localUid;
    }

    private Session ex(RtcConnection connection) {
        return connection == null ? null : exSessions.get(key(connection));
    }

    /**
     * Uid 0 gets a random uid chosen here: nextInt(900000) gives 0 to 899999, so the uid lands in
     * 100000 to 999999, where the SDK assigns its own.
     */
    private int assignUid(int uid) {
        return uid != 0 ? uid : 100000 + random.nextInt(900000);
    }

    void release() {
        synchronized (StandInNetwork.LOCK) {
            if (defaultSession != null) {
                defaultSession.exit(false);
                defaultSession = null;
            }
            for (Session s : exSessions.values()) {
                s.exit(false);
            }
            exSessions.clear();
            handlers.clear();
            destroyed = true;
        }
    }

    @Override
    public void addHandler(IRtcEngineEventHandler handler) {
        synchronized (StandInNetwork.LOCK) {
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    @Override
    public int enableAudio() {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            audioEnabled = true;
            return 0;
        }
    }

    @Override
    public int enableVideo() {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            videoEnabled = true;
            if (defaultSession != null) defaultSession.broadcastSelf();
            return 0;
        }
    }

    @Override
    public int enableLocalVideo(boolean enabled) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            localVideoEnabled = enabled;
            if (defaultSession != null) defaultSession.broadcastSelf();
            return 0;
        }
    }

    @Override
    public int setupLocalVideo(VideoCanvas canvas) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (canvas == null) return ERR_INVALID_ARGUMENT;
            localView = canvas.view;
            return 0;
        }
    }

    @Override
    public int setupRemoteVideo(VideoCanvas canvas) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (canvas == null) return ERR_INVALID_ARGUMENT;
            if (canvas.view == null) {
                defaultCanvases.remove(canvas.uid);
            } else {
                defaultCanvases.put(canvas.uid, canvas.view);
                if (defaultSession != null) defaultSession.deliverMedia(canvas.uid);
                StandInSurface.attach(canvas.view);
            }
            return 0;
        }
    }

    @Override
    public int startPreview() {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            previewing = true;
            return 0;
        }
    }

    @Override
    public int stopPreview() {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            previewing = false;
            return 0;
        }
    }

    @Override
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        return join(token, channelId, uid, options, null, null);
    }

    @Override
    public int leaveChannel() {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            Session s = defaultSession;
            defaultSession = null;
            if (s != null) s.exit(true);
            return 0;
        }
    }

    @Override
    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        return updateOptions(defaultSession, options);
    }

    @Override
    public int renewToken(String token) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (token == null || token.isEmpty()) return ERR_INVALID_ARGUMENT;
            if (defaultSession == null) return ERR_INVALID_STATE;
            // The token is stored without any check, where the SDK would have a bad token
            // rejected.
            defaultSession.token = token;
            return 0;
        }
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            // Only the flag changes and no session is told, so remote users get no audio state
            // change, unlike the SDK.
            localAudioMuted = muted;
            return 0;
        }
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            localVideoMuted = muted;
            if (defaultSession != null) defaultSession.broadcastSelf();
            return 0;
        }
    }

    @Override
    public int muteRemoteAudioStream(int uid, boolean muted) {
        return muteAudio(defaultSession, uid, muted);
    }

    @Override
    public int muteRemoteVideoStream(int uid, boolean muted) {
        return muteVideo(defaultSession, uid, muted);
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        return muteAllAudio(defaultSession, muted);
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean muted) {
        return muteAllVideo(defaultSession, muted);
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean speaker) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            speakerphoneDefault = speaker;
            speakerphone = speaker;
            return 0;
        }
    }

    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            // As in the real engine, routing applies only while in a channel.
            if (defaultSession == null && exSessions.isEmpty()) return ERR_INVALID_STATE;
            speakerphone = enabled;
            return 0;
        }
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        synchronized (StandInNetwork.LOCK) {
            return speakerphone;
        }
    }

    @Override
    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        return join(token, connection == null ? null : connection.channelId, connection == null ? 0 : connection.localUid,
                options, connection, eventHandler != null ? eventHandler : new IRtcEngineEventHandler() {});
    }

    @Override
    public int leaveChannelEx(RtcConnection connection) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            Session s = connection == null ? null : exSessions.remove(key(connection));
            if (s == null) return ERR_INVALID_STATE;
            s.exit(true);
            return 0;
        }
    }

    @Override
    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        return updateOptions(ex(connection), options);
    }

    @Override
    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (canvas == null) return ERR_INVALID_ARGUMENT;
            Session s = ex(connection);
            if (s == null) return ERR_INVALID_STATE;
            if (canvas.view == null) {
                s.canvases.remove(canvas.uid);
            } else {
                s.canvases.put(canvas.uid, canvas.view);
                s.deliverMedia(canvas.uid);
                StandInSurface.attach(canvas.view);
            }
            return 0;
        }
    }

    @Override
    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        return muteAudio(ex(connection), uid, muted);
    }

    @Override
    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
        return muteVideo(ex(connection), uid, muted);
    }

    @Override
    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        return muteAllAudio(ex(connection), muted);
    }

    @Override
    public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) {
        return muteAllVideo(ex(connection), muted);
    }

    @Override
    public int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (volume < 0 || volume > 100) return ERR_INVALID_ARGUMENT;
            Session s = ex(connection);
            if (s == null) return ERR_INVALID_STATE;
            // The volume is only recorded and changes nothing any handler hears, where the SDK
            // scales that user's playback.
            s.volumes.put(uid, volume);
            return 0;
        }
    }

    /** The join both forms share: the default channel passes no {@code exHandler}, an ex connection always one. */
    private int join(String token, String channelId, int uid, ChannelMediaOptions options, RtcConnection connection,
                     IRtcEngineEventHandler exHandler) {
        synchronized (StandInNetwork.LOCK) {
            boolean isEx = exHandler != null;
            if (destroyed) return ERR_NOT_INITIALIZED;
            // The token is never checked: a null, empty or expired one joins just as a valid one
            // does, where the SDK refuses a join with a bad token.
            if (channelId == null || channelId.isEmpty() || (!isEx && uid < 0)) return ERR_INVALID_ARGUMENT;
            if (isEx ? exSessions.containsKey(key(connection)) : defaultSession != null) return ERR_JOIN_CHANNEL_REJECTED;
            Session s = new Session(channelId, assignUid(uid), token, exHandler, isEx ? new HashMap<>() : defaultCanvases);
            s.apply(options);
            if (isEx) exSessions.put(key(connection), s); else defaultSession = s;
            s.enter();
            return 0;
        }
    }

    private int updateOptions(Session s, ChannelMediaOptions options) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (s == null) return ERR_INVALID_STATE;
            s.apply(options);
            s.broadcastSelf();
            s.deliverAll();
            return 0;
        }
    }

    private int muteVideo(Session s, int uid, boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (s == null) return ERR_INVALID_STATE;
            if (muted) {
                s.mutedVideo.add(uid);
                s.videoMuted(uid);
            } else {
                s.mutedVideo.remove(uid);
                s.deliverMedia(uid);
            }
            return 0;
        }
    }

    private int muteAudio(Session s, int uid, boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (s == null) return ERR_INVALID_STATE;
            if (muted) {
                s.mutedAudio.add(uid);
            } else {
                s.mutedAudio.remove(uid);
                s.deliverMedia(uid);
            }
            return 0;
        }
    }

    private int muteAllAudio(Session s, boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (s == null) return ERR_INVALID_STATE;
            s.allAudioMuted = muted;
            if (!muted) s.deliverAll();
            return 0;
        }
    }

    private int muteAllVideo(Session s, boolean muted) {
        synchronized (StandInNetwork.LOCK) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (s == null) return ERR_INVALID_STATE;
            s.allVideoMuted = muted;
            if (muted) {
                for (int uid : new ArrayList<>(s.seen)) s.videoMuted(uid);
            } else {
                s.deliverAll();
            }
            return 0;
        }
    }
}
