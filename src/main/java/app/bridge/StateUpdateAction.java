package app.bridge;

import app.chat.ChatChannel;
import app.chat.ChatState;
import app.chat.ConnectionState;
import app.chat.JoinState;
import app.chatroom.BridgeLogger;
import app.config.ChatCredentials;
import app.metrics.MetricsClient;
import com.zb.live.sdk.LiveConfig;

import java.util.Objects;

/**
 * A no-argument action chosen by kind. seq is compared with the current counters so that stale
 * updates do nothing.
 */
public final class StateUpdateAction extends b7.i_2 implements a7.a_2 {
    public final int kind;
    public final long seq;
    public final Object target;
    public final Object payload;

    public StateUpdateAction(int kind, long seq, Object target, Object payload) {
        super(0);
        this.kind = kind;
        this.seq = seq;
        this.target = target;
        this.payload = payload;
    }

    public StateUpdateAction(long seq, ChatChannel channel, a7.a_2 action) {
        super(0);
        this.kind = 2;
        this.seq = seq;
        this.target = channel;
        this.payload = action;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    long seq = this.seq;
                    LiveConfig config = (LiveConfig) this.target;
                    ChatCredentials credentials = (ChatCredentials) payload;
                    // Applies only if the runtime generation has not changed since this action was
                    // created.
                    if (seq == SdkRuntime.generation.get()) {
                        MetricsClient metrics = SdkRuntime.metrics();
                        String userId = credentials.userId;
                        if (k7.e_2.w(userId)) {
                            userId = config.getHostUid();
                        }
                        String appId = config.getAppId();
                        // Existing metric ids are overwritten only with usable values. A missing
                        // user or app id keeps the previous one.
                        if (userId != null && !k7.e_2.w(userId)) {
                            metrics.userId = userId;
                        }
                        if (appId != null && !k7.e_2.w(appId)) {
                            metrics.merchantId = appId;
                        }
                        if (metrics.config.getDebuggable()) {
                            BridgeLogger.info("Metrics", "identify user_id=" + metrics.userId + " merchant_id=" + metrics.merchantId);
                        }
                        // The smoke-test event is tracked only when the config is debuggable.
                        if (config.getDebuggable()) {
                            MetricsClient smokeMetrics = SdkRuntime.metrics();
                            N6.d_2[] pairs = new N6.d_2[3];
                            pairs[0] = new N6.d_2("mode", "builtin");
                            pairs[1] = new N6.d_2("fileUpload", Boolean.TRUE);
                            String apiBase = SdkRuntime.config().api.baseUrl;
                            pairs[2] = new N6.d_2("apiBase", apiBase);
                            smokeMetrics.track("_sdk_smoke_test", O6.w_2.c(pairs));
                        }
                    }
                    return N6.k.a;
                }
            case 1:
                {
                    long seq = this.seq;
                    ChatChannel channel = (ChatChannel) this.target;
                    // Only a strictly newer seq applies. Older and duplicate states are dropped,
                    // so stateSeq only grows.
                    if (seq > channel.stateSeq) {
                        channel.stateSeq = seq;
                        ChatChannel.applyState(channel, (ChatState) payload);
                    }
                    return N6.k.a;
                }
            case 2:
                // This is an equality check: the callback runs only if it is still the latest one
                // registered.
                if (this.seq == ((ChatChannel) this.target).callbackSeq) {
                    ((a7.a_2) payload).invoke();
                }
                return N6.k.a;
            default:
                {
                    long seq = this.seq;
                    ChatChannel channel = (ChatChannel) this.target;
                    if (seq > channel.roomSeq) {
                        // roomSeq advances even for a blank roomId, so an older request arriving
                        // later is still rejected.
                        channel.roomSeq = seq;
                        String roomId = (String) payload;
                        if (!k7.e_2.w(roomId)) {
                            // already joining or joined this room: nothing to switch
                            if (Objects.equals(roomId, channel.roomId) && !channel.needsRejoin()) {
                                JoinState state = channel.joinState;
                                if (state == JoinState.JOINING || state == JoinState.JOINED) {
                                    return N6.k.a;
                                }
                            }
                            // The previous ids are captured before roomId is replaced, so the
                            // right room can be left.
                            String pendingRoomId = channel.pendingRoomId;
                            String joinedRoomId = channel.joinedRoomId;
                            channel.roomId = roomId;
                            channel.pendingRoomId = null;
                            // Per-room counters and timers are reset for the new room.
                            channel.roomGeneration += 1L;
                            channel.retryCount = 0;
                            channel.clearTimers();
                            channel.joinAttempt += 1L;
                            channel.historySynced = false;
                            // At most one room is left: a joined room takes precedence over a
                            // pending one.
                            if (joinedRoomId != null && !joinedRoomId.equals(roomId)) {
                                channel.leaveRoom(joinedRoomId);
                            } else if (pendingRoomId != null && !pendingRoomId.equals(roomId)) {
                                channel.leaveRoom(pendingRoomId);
                            }
                            // Without an account the join waits. The join request itself is sent
                            // only while started and connected.
                            channel.joinState = channel.account == null ? JoinState.WAITING_FOR_ACCOUNT : JoinState.JOINING;
                            channel.notifyStateChanged();
                            if (channel.started && channel.connectionState == ConnectionState.CONNECTED) {
                                channel.joinRoom();
                            }
                        }
                    }
                    return N6.k.a;
                }
        }
    }
}
