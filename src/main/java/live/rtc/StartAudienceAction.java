/*
 * Joins a channel as audience for one join generation, run as a deferred Function0 for the
 * controller. It does nothing while a private call is active or once a newer generation exists,
 * and it reports a missing app id or missing credentials through onJoinFailed. Otherwise it leaves
 * extra rooms, decides whether the engine must leave first, and resets the remote and stream
 * state. It then records the new room, creates the engine, and either joins at once or leaves and
 * posts a RebindTask 800 ms later. Any failure is reported, and leaveRoom is then called.
 */
package live.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import app.codec.LogConfig;
import app.live.capture.LiveContainerEventHandler;
import rebind.RebindTask;

import android.os.Handler;
import android.util.Log;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

public final class StartAudienceAction extends Lambda implements Function0 {
    public final String $appId;
    public final String $channelName;
    public final int $generation;
    public final int $profile;
    public final String $roomId;
    public final String $token;
    public final int $uid;
    public final RtcController this$0;

    /**
     * generation is the joinGeneration value captured at scheduling time; it is compared with the
     * live counter before any work and again after teardown.
     */
    public StartAudienceAction(int generation, RtcController controller, String appId, String channelName, String token, String roomId, int uid, int profile) {
        super(0);
        this.$generation = generation;
        this.this$0 = controller;
        this.$appId = appId;
        this.$channelName = channelName;
        this.$token = token;
        this.$roomId = roomId;
        this.$uid = uid;
        this.$profile = profile;
    }

    @Override
    public final Object invoke() {
        // While a private call is active, the join is dropped, not postponed.
        if (!RtcController.privateCallActive) {
            if (this.$generation != this.this$0.joinGeneration.get()) {
                // A newer join superseded this one.
                this.this$0.joinGeneration.get();
            } else if (StringsKt.isBlank(this.$appId)) {
                Log.e("LiveSDK.RTC", "appId empty, skip join");
                LiveContainerEventHandler liveContainerEventHandler = this.this$0.onJoinFailed;
                if (liveContainerEventHandler != null) {
                    liveContainerEventHandler.invoke("agora appId missing");
                }
            } else if (StringsKt.isBlank(this.$channelName) || StringsKt.isBlank(this.$token)) {
                // The logged message carries only the room id, not the channel or token.
                String concat = "channel/token empty room=" + this.$roomId;
                Intrinsics.checkNotNullParameter(concat, "msg");
                Log.e("LiveSDK.RTC", concat);
                LiveContainerEventHandler liveContainerEventHandler2 = this.this$0.onJoinFailed;
                if (liveContainerEventHandler2 != null) {
                    liveContainerEventHandler2.invoke("rtc credentials missing");
                }
            } else {
                // Clears any parked join parameters before the teardown below.
                this.this$0.pendingJoin = null;
                // Read before rtcConnection is set to null below, because the rejoin choice
                // depends on it.
                boolean hadConnection = this.this$0.rtcConnection != null;
                boolean silenced = this.this$0.defaultSilenced;
                RtcEngineEx engineEx = this.this$0.asRtcEngineEx();
                if (engineEx != null) {
                    RtcController rtcController = this.this$0;
                    String roomId = this.$roomId;
                    // With a silenced default, every extra-room connection is left; otherwise only
                    // this room's connection is left, and the registry's current room is cleared
                    // and synced with the engine.
                    if (silenced) {
                        rtcController.roomRegistry.leaveAll(engineEx);
                        rtcController.log("RTC_EX_LEAVE_ALL reason=clear_before_default_leave room=" + roomId);
                    } else {
                        rtcController.roomRegistry.leave(engineEx, roomId, "leave");
                        WarmRoomRegistry roomRegistry = rtcController.roomRegistry;
                        roomRegistry.currentRoom = null;
                        roomRegistry.sync(engineEx);
                    }
                }
                this.this$0.rtcConnection = null;
                // Whether the engine has to leave the current channel before joining.
                boolean rejoin;
                // Checked in order: a silenced default always rejoins and clears the flag; an
                // existing connection joins directly and clears joinDeferred; otherwise a ready
                // engine, a deferred join or a non-blank remembered channel forces a leave first.
                // For example, no connection, engine not ready, nothing deferred and
                // currentChannel null gives a direct join.
                if (silenced) {
                    this.this$0.defaultSilenced = false;
                    rejoin = true;
                } else if (hadConnection) {
                    this.this$0.joinDeferred = false;
                    rejoin = false;
                } else if (this.this$0.engineReady) {
                    rejoin = true;
                } else if (this.this$0.joinDeferred) {
                    rejoin = true;
                } else {
                    String channel = this.this$0.currentChannel;
                    rejoin = channel != null && !StringsKt.isBlank(channel);
                }
                String previousRoom = this.this$0.currentRoom;
                // Moving to a different non-blank room drops externalView, so the previous room's
                // texture is not kept.
                if (previousRoom != null && !StringsKt.isBlank(previousRoom) && !previousRoom.equals(this.$roomId)) {
                    RtcController rtcController = this.this$0;
                    rtcController.externalView = null;
                    rtcController.log(util.Outlines.concat("RTC_CLEAR_FEED_TEXTURE prev=", previousRoom, " target=").append(this.$roomId).toString());
                }
                RtcController controller = this.this$0;
                // Resets host, pending join, stream and remote state for the new join; remoteUid
                // ends at 0 and hostLost ends false.
                controller.resetHostUid();
                controller.cancelPendingJoin();
                controller.streamActive = false;
                controller.hostLost = true;
                controller.rebindPending = true;
                controller.remoteReady = false;
                controller.firstFrameSeen = false;
                controller.resetRemote();
                controller.remoteUid = 0;
                controller.hostLost = false;
                // Checks the generation again after the teardown; if the counter has moved,
                // nothing is recorded or joined.
                if (this.$generation == this.this$0.joinGeneration.get()) {
                    this.this$0.currentRoom = this.$roomId;
                    this.this$0.currentChannel = this.$channelName;
                    this.this$0.hostUid = this.$uid;
                    this.this$0.remoteUid = 0;
                    this.this$0.engineReady = false;
                    this.this$0.streamActive = false;
                    this.this$0.hostLost = false;
                    this.this$0.cancelPendingJoin();
                    try {
                        // createEngine may throw; the catch below reports the failure and calls
                        // leaveRoom.
                        RtcController.createEngine(this.this$0, this.$appId);
                        RtcEngine rtcEngine = this.this$0.engine;
                        // If the engine is still null after creation, no join happens and no
                        // failure is reported.
                        if (rtcEngine != null) {
                            JoinParams joinParams = new JoinParams(this.$generation, this.$roomId, this.$channelName, this.$token, this.$appId, this.$profile, this.$uid);
                            // For a rejoin, the parameters are parked in pendingJoin with
                            // joinDeferred set, the engine leaves the channel, and a RebindTask of
                            // variant 3 carrying the generation, room and channel is posted 800 ms
                            // later.
                            if (rejoin) {
                                RtcController rtcController = this.this$0;
                                rtcController.pendingJoin = joinParams;
                                rtcController.joinDeferred = true;
                                rtcEngine.leaveChannel();
                                Handler handler = rtcController.mainHandler;
                                handler.postDelayed(new RebindTask(rtcController, this.$generation, this.$roomId, this.$channelName, 3), 800L);
                            } else {
                                this.this$0.joinChannel(joinParams);
                            }
                        }
                    } catch (Throwable error) {
                        // The stack trace is logged only when LogConfig.enabled is set.
                        if (LogConfig.enabled) {
                            Log.e("LiveSDK.RTC", "startAudience failed", error);
                        } else {
                            Log.e("LiveSDK.RTC", "startAudience failed");
                        }
                        LiveContainerEventHandler liveContainerEventHandler3 = this.this$0.onJoinFailed;
                        if (liveContainerEventHandler3 != null) {
                            String messageOrDefault = error.getMessage();
                            // A null message falls back to "rtc start failed", so onJoinFailed
                            // always receives a non-null string.
                            if (messageOrDefault == null) {
                                messageOrDefault = "rtc start failed";
                            }
                            liveContainerEventHandler3.invoke(messageOrDefault);
                        }
                        this.this$0.leaveRoom();
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
