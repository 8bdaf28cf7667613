package rtc;

import io.agora.rtc2.RtcEngineEx;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import live.rtc.RtcController;

/**
 * The feed player's command for the room's connection, run on the main thread. Mode 0 (forced
 * preview) drops the room's warm ex connection so the primary join can take the room; mode 1
 * (release) leaves the current room and every warm connection.
 */
public final class JoinCommand extends Lambda implements Function0 {
    public final RtcController controller;
    public final String roomId;
    public final int mode;

    public JoinCommand(RtcController controller, String roomId, int mode) {
        super(0);
        this.controller = controller;
        this.roomId = roomId;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        RtcController c = controller;
        RtcEngineEx ex = c.engine instanceof RtcEngineEx ? (RtcEngineEx) c.engine : null;
        if (mode == 0) {
            if (ex != null && roomId != null && c.roomRegistry.hasRoom(roomId) && c.rtcConnection == null) {
                c.roomRegistry.leave(ex, roomId, "force_primary");
            }
        } else {
            if (ex != null) {
                c.roomRegistry.leaveAll(ex);
            }
            if (roomId == null || roomId.equals(c.currentRoom)) {
                c.leaveRoom();
            }
        }
        return Unit.INSTANCE;
    }
}
