/*
 * Drives a one-to-one Agora call. join() claims the process-wide RtcController call flag, builds
 * an engine whose callbacks reach the main thread through EngineEventBridge and postToMain, sets
 * up audio and optional video, and joins the channel. buildChannelOptions turns the publishing,
 * mute and video flags into the media options that join and setLocalVideo pass to the engine.
 * release() leaves the channel, destroys the engine and hands the flag back. join only proceeds
 * while the engine is null and the manager is not destroyed, so it cannot run again after a
 * successful join or after any release.
 */
package live.rtc;

import kotlin.ExceptionsKt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import app.bridge.ChatClientAction;
import app.bridge.RtcEventHandler;
import app.live.capture.PayBridgeFunction;

import callstate.RemoteVideoTracker;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import threading.MainThreadTask;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;

public final class RtcManager {
    public final Context context;
    public final RtcController callController;
    public final TextureView remoteView;
    public final TextureView localView;
    public final RtcEventHandler remoteStateListener;
    public final RtcEventHandler localStateListener;
    public final ChatClientAction scope;
    public final RtcEventHandler callback;
    public final PayBridgeFunction eventLog;
    public final Handler mainHandler;
    public final AudioRouteManager audioRouter;
    public final RemoteVideoTracker uidGuard;

    /**
     * Null until join creates the engine and null again after release; setLocalVideo and release
     * skip all engine work while it is null.
     */
    public RtcEngine engine;
    public boolean localMuted;
    public boolean localVideoEnabled;
    public boolean videoEnabled;
    public boolean publishing;
    /**
     * Set by release and never cleared, so join refuses to run afterwards.
     */
    public boolean destroyed;
    /**
     * True while this instance holds RtcController.privateCallActive; release hands the flag back
     * only when this is set.
     */
    public boolean audioSessionHeld;

    public RtcManager(
            Context context,
            RtcController callController,
            TextureView remote,
            TextureView local,
            RtcEventHandler onRemoteUidChanged,
            RtcEventHandler onLocalVideoEnabledChanged,
            ChatClientAction scope,
            RtcEventHandler onEnded,
            PayBridgeFunction eventLog,
            RtcEventHandler onUidMismatch) {
        Intrinsics.checkNotNullParameter(remote, "remote");
        Intrinsics.checkNotNullParameter(local, "local");
        this.context = context;
        this.callController = callController;
        this.remoteView = remote;
        this.localView = local;
        this.remoteStateListener = onRemoteUidChanged;
        this.localStateListener = onLocalVideoEnabledChanged;
        this.scope = scope;
        this.callback = onEnded;
        this.eventLog = eventLog;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.uidGuard = new RemoteVideoTracker(onUidMismatch);
        this.audioRouter = new AudioRouteManager(
                new SpeakerphoneSetter(this, 0),
                new SpeakerphoneSetter(this, 1),
                eventLog);
    }

    /**
     * Static so that EngineEventBridge can call it. Each event function is wrapped in a
     * MainThreadTask together with this manager and queued on the main handler, never run inline.
     */
    public static final void postToMain(RtcManager rtcManager, Function0 accessGuard) {
        rtcManager.mainHandler.post(new MainThreadTask(rtcManager, accessGuard));
    }

    /**
     * Agora calls return negative codes on failure. Any negative result becomes an
     * IllegalStateException whose message carries the code, while zero and positive results pass.
     */
    public static void checkResult(int i) {
        if (i < 0) {
            String message = "音视频操作失败（" + i + "）";
            throw new IllegalStateException(message.toString());
        }
    }

    public final void setLocalVideo(boolean z) {
        // The flag is stored first, so a later join picks it up even when no engine exists yet.
        this.localVideoEnabled = z;
        RtcEngine engine = this.engine;
        if (engine == null) {
            return;
        }
        checkResult(engine.enableLocalVideo(z));
        checkResult(z ? engine.startPreview() : engine.stopPreview());
        // The options are rebuilt from all flags, so publishCameraTrack follows the new value.
        checkResult(engine.updateChannelMediaOptions(buildChannelOptions()));
    }

    public final void release() {
        // Must run on the main thread, which is also where the process-wide call flag is changed.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // A second call returns here and does nothing.
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        this.audioRouter.joined = false;
        RtcEngine engine = this.engine;
        // The field is cleared before teardown. Any failure inside the try block is logged, and
        // destruction still goes ahead.
        this.engine = null;
        if (engine != null) {
            try {
                engine.muteLocalAudioStream(true);
                engine.muteLocalVideoStream(true);
                engine.stopPreview();
                this.eventLog.send("leaveChannel_return", MapsKt.mapOf(new Pair("code", engine.leaveChannel())));
            } catch (Throwable th) {
                log("release failed: " + ExceptionsKt.stackTraceToString(th));
            }
            // Destroy runs even if leaving failed, and is reached only when an engine had been
            // created.
            RtcEngine.destroy();
            this.eventLog.send("rtc_destroyed", MapsKt.emptyMap());
        }
        // Only an instance that set privateCallActive clears it, so a manager rejected by join's
        // checks cannot free another call's claim.
        if (this.audioSessionHeld) {
            this.audioSessionHeld = false;
            if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                throw new IllegalStateException("Check failed.");
            }
            RtcController.privateCallActive = false;
        }
    }

    public final void join(int newUid, String appId, String channelName, String token, boolean hasVideo) throws Exception {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(channelName, "channel");
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // join needs a manager with no engine that has not been destroyed, a nonzero uid and a
        // nonempty app id.
        if (this.engine != null || this.destroyed || newUid == 0 || (appId == null || appId.length() == 0)) {
            throw new IllegalStateException("Check failed.");
        }
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // Only one call at a time may hold the microphone and camera
        if (RtcController.privateCallActive) {
            throw new IllegalStateException("另一个通话正在使用音视频");
        }
        // Claim the flag, then stop the controller's playback, recording and media before the
        // engine is built.
        RtcController.privateCallActive = true;
        callController.stopPlayback();
        callController.stopRecording();
        callController.releaseMedia();
        this.audioSessionHeld = true;
        this.videoEnabled = hasVideo;
        EngineEventBridge engineHandler = new EngineEventBridge(this);
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = this.context.getApplicationContext();
            config.mAppId = appId;
            config.mEventHandler = engineHandler;
            // Stored before the null test, so release() on the failure path tears down whatever
            // was created.
            RtcEngine createdEngine = RtcEngine.create(config);
            this.engine = createdEngine;
            if (createdEngine == null) {
                throw new IllegalStateException("Required value was null.");
            }
            checkResult(createdEngine.enableAudio());
            audioRouter.joined = false;
            // The route manager's joined flag is reset first, then the default speakerphone route
            // is reported using its current speakerOn value and speaker setter.
            AudioRouteManager.checkRouteResult(audioRouter.reportAudioRoute("setDefaultAudioRoutetoSpeakerphone", audioRouter.speakerOn, audioRouter.speakerSetter));
            // Video is set up only for video calls. Local video follows localVideoEnabled, the
            // local canvas binds localView to the caller's uid, and preview starts only when local
            // video is on.
            if (this.videoEnabled) {
                checkResult(createdEngine.enableVideo());
                checkResult(createdEngine.enableLocalVideo(this.localVideoEnabled));
                checkResult(createdEngine.setupLocalVideo(new VideoCanvas(this.localView, 1, newUid)));
                if (this.localVideoEnabled) {
                    checkResult(createdEngine.startPreview());
                }
            }
            // The join code goes to the event log before it is checked, so failures appear there
            // too.
            int joinResult = createdEngine.joinChannel(token, channelName, newUid, buildChannelOptions());
            this.eventLog.send("joinChannel_return", MapsKt.mapOf(new Pair("code", joinResult)));
            checkResult(joinResult);
        } catch (Exception e) {
            this.eventLog.send("join_failed", MapsKt.mapOf(
                    new Pair("message", e.getMessage()),
                    new Pair("exception", e.getClass().getName()),
                    new Pair("stack_trace", ExceptionsKt.stackTraceToString(e))));
            // Any failure logs its details, then releases, which marks this manager destroyed, and
            // rethrows the same exception.
            release();
            throw e;
        }
    }

    /**
     * Role and profile are fixed values; every publish and subscribe flag stays false until
     * publishing is set.
     */
    public final ChannelMediaOptions buildChannelOptions() {
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = 1;
        options.channelProfile = 1;
        // For example, publishing true, localMuted false, videoEnabled true and localVideoEnabled
        // false give microphone on, camera off, and both audio and video subscribed.
        options.publishMicrophoneTrack = this.publishing && !this.localMuted;
        options.publishCameraTrack = this.publishing && this.videoEnabled && this.localVideoEnabled;
        options.autoSubscribeAudio = this.publishing;
        options.autoSubscribeVideo = this.publishing && this.videoEnabled;
        return options;
    }

    /** Writes to the live controller's RTC log (datastore.DispatchLambda kind 5 hands its messages here). */
    public final void log(String msg) {
        this.callController.log(msg);
    }
}
