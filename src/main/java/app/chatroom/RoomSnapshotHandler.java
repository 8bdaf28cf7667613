/*
 * One Function1 type with two roles chosen by kind. Kind 0 receives a token-expiry flag, logs it
 * and dispatches TOKEN_REFRESH on chatScope. Any other kind receives a ServerConfig snapshot and
 * starts a history fetch the first time a joined room and generation are seen; it then maps the
 * snapshot to RoomState and dispatches it on roomScope. The last seen room and generation are kept
 * in manager.secondarySink.
 */
package app.chatroom;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import datastore.DispatchLambda;

public final class RoomSnapshotHandler extends Lambda implements Function1 {

    public final int $kind;
    public final ImManager manager;

    public RoomSnapshotHandler(ImManager manager, int $kind) {
        super(1);
        this.$kind = $kind;
        this.manager = manager;
    }

    @Override
    public Object invoke(Object __arg) {
        switch ($kind) {
        case 0:
            Boolean expired = (Boolean) __arg;
            // true logs an expired token and false an upcoming expiry; both dispatch the same
            // refresh.
            ImManager.logInfo(expired ? "token expired; requesting fresh credentials" : "token will expire");
            manager.chatScope.dispatch(manager.roomTask, RecordingController.TOKEN_REFRESH);
            return Unit.INSTANCE;
        default:
            ServerConfig __snap = (ServerConfig) __arg;
        Intrinsics.checkNotNullParameter(__snap, "snapshot");
        // Step 1: start historyMessages once per joined room and generation
        boolean __joined = __snap.status == ImRoomStatus.JOINED;
        if (__joined) {
            String __joinedRoomId = __snap.joinedRoomId;
            if (__joinedRoomId != null) {
                EventSink __last = manager.secondarySink;
                long __generation = __snap.generation;
                boolean __entrySame;
                // The comparison and the update happen under the sink's lock, so two snapshots for
                // the same room and generation start only one fetch. (A, 3) followed by (A, 3)
                // fetches once, while a later (A, 4) or (B, 3) fetches again; having no recorded
                // generation counts as different.
                synchronized (__last) {
                    Long __lastGeneration = (Long) __last.generation;
                    __entrySame = __joinedRoomId.equals((String) __last.roomId)
                            && __lastGeneration != null
                            && __generation == __lastGeneration.longValue();
                    if (!__entrySame) {
                        __last.roomId = __joinedRoomId;
                        __last.generation = __generation;
                    }
                }
                if (!__entrySame) {
                    RoomHistoryFetcher __fetcher = manager.connectionMonitor;
                    // submit gives null once stop() has closed the queue. The sink is already
                    // updated by then, so the same room and generation are not tried again.
                    if (__fetcher.fetchingHistory.submit(new FetchHistoryTask(__fetcher, __joinedRoomId, __snap.generation, __fetcher.owner)) == null) {
                        ImManager.logWarn("historyMessages skipped room=" + __joinedRoomId + " disposed=true");
                    }
                }
            }
        }
        // Step 2: map snapshot to state and dispatch
        RoomState __mapped = ImManager.toSnapshot(__snap);
        manager.roomScope.dispatch(manager.channelRef, new DispatchLambda(3, __mapped));
        return Unit.INSTANCE;
        }
    }
}
