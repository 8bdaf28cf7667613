/*
 * Holds the state of a suspended SdkRuntime.launchAsyncRuntime call. m saves the result, sets the
 * top bit of label, and re-enters that static method with this object.
 */
package app.bridge;

import app.chat.ChatSession;

public final class StartContinuation extends T6.c_2 {
    public RuntimeSession session;
    public ChatSession chatSession;
    public t7.a_2 mutex;
    public long startTime;
    public long generation;
    public Object result;
    public int label;

    public StartContinuation(R6.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        label |= 0x80000000;
        return SdkRuntime.launchAsyncRuntime(null, null, 0L, this);
    }
}
