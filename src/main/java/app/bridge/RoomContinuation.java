/*
 * Continuation that keeps SdkRuntime.sendRoomIntent's saved position (label) and locals (room,
 * roomManager) between suspension and resumption. On resume, m stores the result, sets the top bit
 * of label to mark a resumption rather than a fresh call, and calls sendRoomIntent again with null
 * arguments and this continuation, so the function restores its state from these fields.
 */
package app.bridge;

/**
 * SdkRuntime.sendRoomIntent 掛起與恢復時保存執行位置的續行物件。
 */
public final class RoomContinuation extends T6.c_2 {
    public int label;
    public SdkRuntime room;
    public RoomState roomManager;
    public Object result;
    public final SdkRuntime owner;

    public RoomContinuation(SdkRuntime owner, T6.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The null and 0 arguments are placeholders: resumed execution reads its values from this
        // continuation, not from the parameters.
        return this.owner.sendRoomIntent(null, null, null, null, 0, null, null, this);
    }
}
