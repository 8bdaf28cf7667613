package app.chatroom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A queued request to join a chat room, run on the engine thread. */
public final class ImRoomAction implements Function0<Unit> {
    public final String roomId;
    public final ImRoomState state;

    public ImRoomAction(String roomId, ImRoomState state) {
        this.roomId = roomId;
        this.state = state;
    }

    @Override
    public Unit invoke() {
        state.post(() -> {
            state.applyRoom(roomId);
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }
}
