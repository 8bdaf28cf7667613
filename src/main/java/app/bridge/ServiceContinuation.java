/*
 * Holds the state of a suspended SdkRuntime.resolveAccount call. m saves the result, sets the top
 * bit of label, and re-enters resolveAccount with null, null, zero and this object.
 */
package app.bridge;

public final class ServiceContinuation extends T6.c_2 {
    public long timestamp;
    public l7.E_2 deferred;
    public Object result;
    public int label;
    public final SdkRuntime runtime;

    public ServiceContinuation(SdkRuntime runtime, T6.c_2 completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        label |= 0x80000000;
        return runtime.resolveAccount(null, null, 0L, this);
    }
}
