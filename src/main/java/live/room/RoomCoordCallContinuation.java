/*
 * Suspension frame for RoomCoordinator.checkAccessGate, saving roomId, liveAccess, the last result
 * and the label. On resume, m stores the result and sets label's sign bit. It then re-enters
 * checkAccessGate with null arguments, so the saved fields take their place.
 */
package live.room;

public final class RoomCoordCallContinuation extends T6.c_2 {
    public String roomId;
    public LiveAccessState liveAccess;
    public Object result;
    public int label;

    public RoomCoordCallContinuation(RoomCoordinator coordinator, T6.c_2 completion) {
        super(completion);
        this.coordinator = coordinator;
    }

    @Override
    public final Object m(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return coordinator.checkAccessGate(null, null, false, this);
    }

    public final RoomCoordinator coordinator;
}
