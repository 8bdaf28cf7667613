/*
 * Holds the state of a suspended SdkRuntime.joinRoomWithRetry call. m stores the resumed result,
 * sets the top bit of label, and re-enters joinRoomWithRetry with a null request and this object.
 */
package app.bridge;

public final class ResumeContinuation extends T6.c_2 {
    public AccountRequest request;
    public t7.a_2 mutex;
    public AccountLookup lookup;
    public AccountRequestEntry entry;
    public Object result;
    public int label;
    public final SdkRuntime runtime;

    public ResumeContinuation(SdkRuntime runtime, T6.c_2 completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        label |= 0x80000000;
        return runtime.joinRoomWithRetry(null, this);
    }
}
