package rebind;

import live.rtc.RtcController;

/**
 * Posted 800 ms after a rejoin parked its join in RtcController.pendingJoin and left the channel:
 * if onLeaveChannel has not run the parked join by then, and the join is still the current one
 * (same generation, room and channel), it runs it.
 */
public final class RebindTask implements Runnable {
    public final RtcController controller;
    public final int generation;
    public final String roomId;
    public final String channel;
    public final int kind;

    public RebindTask(RtcController controller, int generation, String roomId, String channel, int kind) {
        this.controller = controller;
        this.generation = generation;
        this.roomId = roomId;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        RtcController c = controller;
        if (c.pendingJoin == null || c.joinGeneration.get() != generation
                || !roomId.equals(c.currentRoom) || !channel.equals(c.currentChannel)) {
            return;
        }
        c.joinDeferred = false;
        c.log("RTC_PENDING_JOIN_FALLBACK room=" + roomId + " gen=" + generation);
        RtcController.runPendingJoin(c);
    }
}
