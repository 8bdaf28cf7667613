/*
 * Suspension frame for RoomCoordinator.enterFromFeed, saving a coordinator, an epoch, the last
 * result and the label. On resume, m stores the result and sets label's sign bit. It then
 * re-enters enterFromFeed with a null argument, so the saved state takes its place.
 */
package live.room;

public final class RoomCoordContinuation extends T6.c_2 {
    public RoomCoordinator savedCoordinator;
    public long savedEpoch;
    public Object result;
    public int label;

    public RoomCoordContinuation(RoomCoordinator coordinator, T6.c_2 completion) {
        super(completion);
        this.coordinator = coordinator;
    }

    @Override
    public final Object m(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return coordinator.enterFromFeed(null, this);
    }

    public final RoomCoordinator coordinator;
}
