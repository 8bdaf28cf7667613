/*
 * Runs one of four jobs on shared IM state, chosen by kind, each guarded by a generation. Kinds 0
 * to 2 compare generation with SdkRuntime.generation. They do nothing, or report false, once that
 * value has moved on. Kind 0 tears down the current connection and room and then reconnects the IM
 * account. Kind 1 reports whether a network is active. Kind 2 refreshes the session when the
 * stored manager still matches. Any other kind resets an ImRoomState for a newer generation and
 * reapplies a room.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.net.ConnectivityManager;
import app.account.TokenStore;
import app.chatroom.ImManager;
import app.chatroom.ImRoomInfo;
import app.chatroom.ImRoomState;
import app.chatroom.ImRoomStatus;
import app.gift.GiftCleanupTask;
import app.gift.GiftManager;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.Job;
import live.room.RoomCoordinator;
import live.rtc.GateFlagTask;
import live.rtc.RtcController;

public final class ImRoomTask extends Lambda implements Function0 {
    public final int kind;
    public final long generation;
    public final Object target;

    /**
     * l is the generation the task belongs to. object is a TokenStore, ConnectivityManager,
     * ImManager or ImRoomState, depending on i.
     */
    public ImRoomTask(long l, Object object, int i) {
        super(0);
        this.kind = i;
        this.generation = l;
        this.target = object;
    }

    @Override
    public final Object invoke() {
        int n = this.kind;
        boolean available = true;
        String staleRoomId = null;
        switch (n) {
            case 0: {
                long l = this.generation;
                TokenStore tokenStore = (TokenStore) this.target;
                if (l == SdkRuntime.generation.get()) {
                    String currentRoom = SdkRuntime.requireRtc().currentRoom;
                    // Cancels the ticket for the RTC's current room, passing an empty string when
                    // no room is set.
                    SdkRuntime.cancelTicket(currentRoom == null ? "" : currentRoom);
                    ImSessionMap state = SdkRuntime.state;
                    Job previousJob = state.takePrevious(l);
                    if (previousJob != null) {
                        previousJob.cancel(null);
                    }
                    Job requestedJob;
                    // Holding the lock on state makes the generation check, the connectVersion
                    // bump and the detaching of connectJob a single step. A job is only taken when
                    // state still belongs to this generation.
                    synchronized (state) {
                        if (l != state.generation) {
                            requestedJob = null;
                        } else {
                            state.connectVersion += 1L;
                            requestedJob = state.connectJob;
                            state.connectJob = null;
                        }
                    }
                    // The detached job is cancelled after the lock is released.
                    if (requestedJob != null) {
                        requestedJob.cancel(null);
                    }
                    state.setReady(l, false);
                    RoomCoordinator imClient = SdkRuntime.imClient;
                    if (imClient != null) {
                        imClient.exitToFeed(false, false, false);
                    }
                    RtcController rtcController = SdkRuntime.requireRtc();
                    // The gate flag is read before nextJoinGeneration, and its negation is handed
                    // to GateFlagTask on the main thread.
                    boolean gateDisabled = !rtcController.gateEnabled;
                    rtcController.nextJoinGeneration();
                    rtcController.runOnMain(new GateFlagTask(rtcController, gateDisabled, 3));
                    GiftManager handlerHost = SdkRuntime.requireGift();
                    handlerHost.handler.post(new GiftCleanupTask(handlerHost, 0));
                    // A new request id is drawn even when no manager is found, so the counter
                    // still advances.
                    long requestId = SdkRuntime.requestCounter.incrementAndGet();
                    // Reconnects only if state still holds a manager for this generation.
                    ImManager imManager = (ImManager) state.getManager(l);
                    if (imManager != null) {
                        SdkRuntime.connectImAccount(l, tokenStore, imManager, requestId);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                if (this.generation == SdkRuntime.generation.get()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) this.target;
                    // A null ConnectivityManager counts as available. Only a stale generation, or
                    // a present manager with no active network, gives false.
                    if (connectivityManager != null && connectivityManager.getActiveNetwork() == null) {
                        available = false;
                    }
                } else {
                    available = false;
                }
                return available;
            }
            case 2: {
                long l = this.generation;
                // Uses reference comparison: the refresh runs only when the manager stored for l
                // is the very object this task captured.
                if (l == SdkRuntime.generation.get() && SdkRuntime.state.getManager(l) == (ImManager) this.target) {
                    SdkRuntime.refreshSession();
                }
                return Unit.INSTANCE;
            }
            default: {
                long l = this.generation;
                ImRoomState imRoomState = (ImRoomState) this.target;
                // Only a strictly newer generation resets the state, so a repeated or older task
                // does nothing. For example, with latestGeneration 5, tasks for 4 or 5 are ignored
                // and a task for 6 acts.
                if (l > imRoomState.latestGeneration) {
                    imRoomState.latestGeneration = l;
                    // Both room ids are read before the fields are cleared so that one can be
                    // reapplied afterwards. targetRoomId takes precedence over pendingRoomId.
                    String pendingRoomId = imRoomState.pendingRoomId;
                    String targetRoomId = imRoomState.targetRoomId;
                    imRoomState.pendingTarget = null;
                    imRoomState.pendingRoomId = null;
                    imRoomState.sequence += 1L;
                    imRoomState.version += 1L;
                    imRoomState.loading = false;
                    imRoomState.retryCount = 0;
                    imRoomState.resetState();
                    imRoomState.status = ImRoomStatus.NONE;
                    imRoomState.clearError();
                    if (targetRoomId != null) {
                        imRoomState.applyRoom(targetRoomId);
                    } else if (pendingRoomId != null) {
                        imRoomState.applyRoom(pendingRoomId);
                    }
                    // After applyRoom, a room in info that differs from targetRoomId is joined
                    // through the manager. For example, target r1 with info r2 joins r2, while
                    // info r1 joins nothing.
                    ImRoomInfo info = imRoomState.info;
                    if (info != null) {
                        String roomId = info.roomId;
                        if (roomId != null) {
                            if (!roomId.equals(targetRoomId)) {
                                staleRoomId = roomId;
                            }
                            if (staleRoomId != null) {
                                imRoomState.manager.joinRoom(staleRoomId);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
