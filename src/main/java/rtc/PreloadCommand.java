package rtc;

import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import live.rtc.RtcController;

/**
 * The feed player's preload of a neighbour room, run on the main thread: the engine is created if
 * needed and the room is joined on its own muted ex connection with the given view, so it can be
 * promoted without a rejoin. Nothing happens while a private call owns the engine, for the room
 * already playing, or with blank credentials.
 */
public final class PreloadCommand extends Lambda implements Function0 {
    public final RtcController controller;
    public final String roomId;
    public final TextureView view;
    public final String appId;
    public final int uid;
    public final String channel;
    public final String token;
    public final int hostUid;

    public PreloadCommand(RtcController controller, String roomId, TextureView view, String appId, int uid,
                          String channel, String token, int hostUid) {
        super(0);
        this.controller = controller;
        this.roomId = roomId;
        this.view = view;
        this.appId = appId;
        this.uid = uid;
        this.channel = channel;
        this.token = token;
        this.hostUid = hostUid;
    }

    @Override
    public Object invoke() {
        RtcController c = controller;
        if (RtcController.privateCallActive || roomId.equals(c.currentRoom) || isBlank(appId) || isBlank(channel)
                || isBlank(token)) {
            return Unit.INSTANCE;
        }
        try {
            RtcController.createEngine(c, appId);
        } catch (Throwable e) {
            c.log("RTC_EX_PRELOAD_FAIL room=" + roomId + " reason=" + e.getMessage());
            return Unit.INSTANCE;
        }
        RtcEngineEx ex = c.asRtcEngineEx();
        if (ex != null) {
            c.roomRegistry.preload(ex, roomId, channel, token, uid, hostUid, view);
        }
        return Unit.INSTANCE;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
