/*
 * A no-argument action whose kind selects one of four sequence-guarded updates. Kind 0 identifies
 * the user and merchant to metrics for the current runtime generation. Kind 1 applies a ChatState
 * only if seq is newer than the channel's stateSeq. Kind 2 runs a wrapped action only if seq still
 * equals callbackSeq. Other kinds switch the channel's room when seq is newer than roomSeq. The
 * types of target and payload depend on kind.
 */
package app.bridge;

import app.chat.ChatChannel;
import app.chat.ChatState;
import app.chatroom.ConnectionStatus;
import app.chat.JoinState;
import app.logging.BridgeLogger;
import app.account.TokenStore;
import app.metrics.MetricsReporter;
import com.zb.live.sdk.LiveConfig;

import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class StateUpdateAction extends Lambda implements Function0 {
    public final int kind;
    /**
     * Compared with the runtime generation in kind 0 and with the channel's counters in the other
     * kinds.
     */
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

    /**
     * Fixes kind 2: the action runs only if channel.callbackSeq still equals seq when invoked.
     */
    public StateUpdateAction(long seq, ChatChannel channel, Function0 action) {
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
                    LiveConfig config = (LiveConfig) this.target;
                    TokenStore credentials = (TokenStore) payload;
                    // A stale generation does nothing, so an older configuration cannot overwrite
                    // the metrics identity.
                    if (seq == SdkRuntime.generation.get()) {
                        MetricsReporter metrics = SdkRuntime.metrics();
                        String userId = credentials.getUserId();
                        // A blank stored user id falls back to the host uid; if that is null or
                        // blank too, metrics.userId keeps its previous value.
                        if (StringsKt.isBlank(userId)) {
                            userId = config.getHostUid();
                        }
                        String appId = config.getAppId();
                        if (userId != null && !StringsKt.isBlank(userId)) {
                            metrics.userId = userId;
                        }
                        if (appId != null && !StringsKt.isBlank(appId)) {
                            metrics.merchantId = appId;
                        }
                        if (metrics.config.getDebuggable()) {
                            BridgeLogger.info("Metrics", "identify user_id=" + metrics.userId + " merchant_id=" + metrics.merchantId);
                        }
                        // Debuggable configs also track _sdk_smoke_test with fixed mode and
                        // fileUpload values and the current API base URL.
                        if (config.getDebuggable()) {
                            MetricsReporter smokeMetrics = SdkRuntime.metrics();
                            Pair[] pairs = new Pair[3];
                            pairs[0] = new Pair("mode", "builtin");
                            pairs[1] = new Pair("fileUpload", Boolean.TRUE);
                            String apiBase = SdkRuntime.config().getApiBaseUrl();
                            pairs[2] = new Pair("apiBase", apiBase);
                            smokeMetrics.track("_sdk_smoke_test", MapsKt.mapOf(pairs));
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    ChatChannel channel = (ChatChannel) this.target;
                    // Strictly greater, so duplicate or older updates are dropped; for example,
                    // with stateSeq 5, seq 5 is ignored and seq 6 is applied.
                    if (seq > channel.stateSeq) {
                        channel.stateSeq = seq;
                        ChatChannel.applyState(channel, (ChatState) payload);
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                if (this.seq == ((ChatChannel) this.target).callbackSeq) {
                    ((Function0) payload).invoke();
                }
                return Unit.INSTANCE;
            default:
                {
                    ChatChannel channel = (ChatChannel) this.target;
                    if (seq > channel.roomSeq) {
                        channel.roomSeq = seq;
                        String roomId = (String) payload;
                        // A blank room id still advances roomSeq but changes nothing else.
                        if (!StringsKt.isBlank(roomId)) {
                            // already joining or joined this room: nothing to switch
                            if (Objects.equals(roomId, channel.roomId) && !channel.needsRejoin()) {
                                JoinState state = channel.joinState;
                                if (state == JoinState.JOINING || state == JoinState.JOINED) {
                                    return Unit.INSTANCE;
                                }
                            }
                            // The previous pending and joined ids are read before the reset so the
                            // old room can be left.
                            String pendingRoomId = channel.pendingRoomId;
                            String joinedRoomId = channel.joinedRoomId;
                            channel.roomId = roomId;
                            channel.pendingRoomId = null;
                            // Bumping roomGeneration and joinAttempt, resetting retries and
                            // clearing timers separates the new room from work for the old one.
                            channel.roomGeneration += 1L;
                            channel.retryCount = 0;
                            channel.clearTimers();
                            channel.joinAttempt += 1L;
                            channel.historySynced = false;
                            // At most one old room is left: the joined one if it differs,
                            // otherwise a differing pending one.
                            if (joinedRoomId != null && !joinedRoomId.equals(roomId)) {
                                channel.leaveRoom(joinedRoomId);
                            } else if (pendingRoomId != null && !pendingRoomId.equals(roomId)) {
                                channel.leaveRoom(pendingRoomId);
                            }
                            // Without an account the channel waits. Otherwise the join starts only
                            // if the channel is started and connected; started but disconnected
                            // leaves state JOINING without calling joinRoom.
                            channel.joinState = channel.account == null ? JoinState.WAITING_FOR_ACCOUNT : JoinState.JOINING;
                            channel.notifyStateChanged();
                            if (channel.started && channel.connectionState == ConnectionStatus.CONNECTED) {
                                channel.joinRoom();
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
