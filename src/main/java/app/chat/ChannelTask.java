package app.chat;

import app.chatroom.ImRoomState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A step posted on the IM client's engine thread. Kind 3: the default network came back, so the
 * client reconnects and rejoins what it was after.
 */
public final class ChannelTask implements Function0<Unit> {
    public final ImRoomState channel;
    public final int kind;

    public ChannelTask(ImRoomState channel, int kind) {
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 3) {
            channel.onNetworkAvailable();
        }
        return Unit.INSTANCE;
    }
}
