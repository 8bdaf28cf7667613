/*
 * Continuation whose m stores the resumed result and calls RoomCoordinator.enterSessionOnly again
 * with itself as the last argument. The other arguments are null, zero or false, and m returns
 * what that call returns.
 */
package live.room;

import app.feed.FeedRoom;

public final class CoordinatorContinuation extends T6.c_2 {
    public RoomCoordinator savedCoordinator;
    public FeedRoom savedRoom;
    public Object savedResult;
    public int savedLabel;
    public boolean savedInPlace;
    public boolean savedFlag;
    public Object result;
    public int labelBits;
    public final RoomCoordinator coordinator;

    public CoordinatorContinuation(RoomCoordinator coordinator, T6.c_2 continuation) {
        super(continuation);
        this.coordinator = coordinator;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // 0x80000000 is the int sign bit; OR-ing it in keeps the lower bits of labelBits as they
        // were.
        labelBits |= 0x80000000;
        return RoomCoordinator.enterSessionOnly(coordinator, null, 0, false, null, this);
    }
}
