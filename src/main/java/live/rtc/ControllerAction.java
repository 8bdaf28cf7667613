package live.rtc;

import android.view.TextureView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Two main-thread actions on RtcController, chosen by constructor. Texture: hands a room its
 * TextureView (RtcController.attachRoomTexture): a warm room binds it in the registry; the
 * current default-channel room takes it as the external view and rebinds. Gate: sets or clears
 * the paid-ticket or app-access room whose audio is held back (setTicketAudio, the bridge's
 * access block), then re-applies the remote gate.
 */
public final class ControllerAction extends Lambda implements Function0 {
    public final RtcController controller;
    public final String roomId;
    public final TextureView texture;
    public final boolean flag;
    public final AuthMethod gate;

    public ControllerAction(RtcController controller, String roomId, TextureView texture, boolean force) {
        super(0);
        this.controller = controller;
        this.roomId = roomId;
        this.texture = texture;
        this.flag = force;
        this.gate = null;
    }

    public ControllerAction(RtcController controller, AuthMethod gate, boolean enabled, String roomId) {
        super(0);
        this.controller = controller;
        this.roomId = roomId;
        this.texture = null;
        this.flag = enabled;
        this.gate = gate;
    }

    @Override
    public Object invoke() {
        RtcController c = controller;
        if (gate == null) {
            if (c.roomRegistry.hasRoom(roomId)) {
                c.roomRegistry.bindView(roomId, texture, flag);
            } else if (roomId != null && roomId.equals(c.currentRoom)) {
                c.externalView = texture;
                if (c.remoteUid != 0) {
                    c.setupRemoteVideo(c.remoteUid, flag);
                }
            }
            return Unit.INSTANCE;
        }
        // Enabling names the room; disabling clears it only if it names this room.
        if (gate == AuthMethod.TICKET) {
            if (flag) {
                c.ticketRoom = roomId;
            } else if (roomId == null || roomId.equals(c.ticketRoom)) {
                c.ticketRoom = null;
            }
        } else {
            if (flag) {
                c.appAccessRoom = roomId;
            } else if (roomId == null || roomId.equals(c.appAccessRoom)) {
                c.appAccessRoom = null;
            }
        }
        RtcController.applyRemoteGate(c, gate == AuthMethod.TICKET ? "ticket" : "app_access");
        return Unit.INSTANCE;
    }
}
