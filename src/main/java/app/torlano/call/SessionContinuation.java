package app.torlano.call;

import pending.PendingAction;
import suspending.ContinuationImpl;

// Continuation frame of CallSession.pollCallStatus: holds the resumed result,
// the label bits and the locals kept across suspension.
public final class SessionContinuation extends ContinuationImpl {

    public java.lang.Object result;

    /*label*/ public int stateBits;

    public PendingAction pendingAction;

    public CallSession session;

    public CallSession savedSession;

    public final CallSession outerSession;

    public SessionContinuation(CallSession callSession, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.outerSession = callSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit flags this frame as resumed. pollCallStatus is then re-entered with
        // the outer session and this same frame.
        this.stateBits |= Integer.MIN_VALUE;
        return CallSession.pollCallStatus(this.outerSession, this);
    }
}
