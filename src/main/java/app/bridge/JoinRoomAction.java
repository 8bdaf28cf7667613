/*
 * Handles one join-room request from the bridge. A blank room id makes the coordinator enter its
 * current feed room. Any other id is checked with canEnterRoom, and if allowed, the previous enter
 * coroutine is cancelled and a new one is launched with the coordinator's current generation and
 * an optional intent snapshot. The callback is always answered with code 0 and "accepted" echoing
 * the room id, even when canEnterRoom refused and nothing was launched.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.List;

import widget.BridgeCallback;
import app.feed.ContextSnapshot;
import live.room.EnterRoomLambda;
import live.room.LiveMode;
import live.room.RoomCoordinator;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * 加入直播間動作：roomId 為空白時啟動 ClearRoomLambda；
 * 否則取消上一次的進房協程並啟動新的進房協程，最後回覆 accepted。
 */
public final class JoinRoomAction extends Lambda implements Function0 {
    public final RoomCoordinator manager;
    public final List users;
    public final ContextSnapshot listener;
    public final String roomId;
    public final boolean isHome;
    public final boolean isForce;
    public final int retryCount;
    public final int mode;
    public final BridgeCallback callback;

    public JoinRoomAction(String roomId, RoomCoordinator roomCoordinator, ContextSnapshot contextSnapshot, ArrayList arrayList, int mode, boolean isHome, boolean isForce, int retryCount, BridgeCallback bridgeCallback) {
        super(0);
        this.roomId = roomId;
        this.manager = roomCoordinator;
        this.listener = contextSnapshot;
        this.users = arrayList;
        this.mode = mode;
        this.isHome = isHome;
        this.isForce = isForce;
        this.retryCount = retryCount;
        this.callback = bridgeCallback;
    }

    @Override
    public final Object invoke() {
        try {
            if (StringsKt.isBlank(roomId)) {
                RoomCoordinator roomCoordinator = this.manager;
                roomCoordinator.enterCurrentFeedRoom();
            } else {
                RoomCoordinator roomCoordinator = this.manager;
                ContextSnapshot contextSnapshot = this.listener;
                List list = this.users;
                // The second argument tells canEnterRoom whether the coordinator is already in
                // room mode.
                if (roomCoordinator.canEnterRoom(roomId, roomCoordinator.state == LiveMode.ROOM)) {
                    ImRoomIntentTicket snapshot;
                    // A forced join passes a null snapshot, so no prior intent ticket is looked up
                    // for the room.
                    if (isForce) {
                        snapshot = null;
                    } else {
                        SdkRuntime runtime = SdkRuntime.INSTANCE;
                        snapshot = SdkRuntime.snapshotOf(roomId);
                    }
                    // Only one enter coroutine stays live: the earlier one is cancelled before its
                    // replacement is stored.
                    Job previousJob = roomCoordinator.enterJob;
                    if (previousJob != null) {
                        previousJob.cancel(null);
                    }
                    // The generation read now travels with the coroutine, so the coroutine holds
                    // the value from launch time even if the counter changes later.
                    int generation = roomCoordinator.generation.get();
                    roomCoordinator.enterJob = BuildersKt.launch(SdkRuntime.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnterRoomLambda(contextSnapshot, list, isForce, roomCoordinator, roomId, retryCount, generation, snapshot, mode, isHome, null));
                }
            }
            // put can throw the checked JSONException, which the catch below rethrows unchanged.
            this.callback.respond(0, "accepted", new JSONObject().put("roomId", this.roomId));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // sneakyThrow never returns, and the throw only satisfies the compiler's need for a
            // terminating statement.
            throw sneakyThrow(thrown);
        }
    }

    // 不經包裝地重新拋出受檢例外（例如 JSONException）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
