package live.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Per-room switch run on the main thread. Kind 0 shows or hides a warm room (RtcController
 * .setRoomShown); kind 1 mutes or restores a paid room's audio (the bridge's ticket audio). Both
 * re-apply the remote gate.
 */
public final class RoomToggleTask extends Lambda implements Function0 {
    public final String roomId;
    public final RtcController controller;
    public final boolean value;
    public final int kind;

    public RoomToggleTask(String roomId, RtcController controller, boolean value, int kind) {
        super(0);
        this.roomId = roomId;
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        RtcController c = controller;
        if (kind == 0) {
            c.roomRegistry.setRoomShown(roomId, value);
            RtcController.applyRemoteGate(c, value ? "room_shown" : "room_hidden");
        } else {
            new ControllerAction(c, AuthMethod.TICKET, value, roomId).invoke();
        }
        return Unit.INSTANCE;
    }
}
