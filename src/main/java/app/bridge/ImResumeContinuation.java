/*
 * Holds the locals of SdkRuntime.refreshCurrent across a suspension. Resuming it calls
 * refreshCurrent again with this same object.
 */
package app.bridge;

import app.chatroom.ImManager;
import T6.ContinuationImpl;

public final class ImResumeContinuation
extends ContinuationImpl {
    public final SdkRuntime outer;
    public SdkRuntime service;
    public ImRuntimeSession session;
    public ImManager im;
    public long generation;
    public Object result;
    public int resultState;

    public ImResumeContinuation(SdkRuntime sdkRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.outer = sdkRuntime;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // The sign bit of resultState is set on every resume, before refreshCurrent is re-entered
        // with the stored result.
        this.resultState |= Integer.MIN_VALUE;
        return this.outer.refreshCurrent(this);
    }
}
