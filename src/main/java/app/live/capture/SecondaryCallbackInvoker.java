/*
 * Shared Function1 instances, one for each kind, that each call one LiveContainerCallback method
 * and return Unit. Kinds 0 and 1 (WILL_EXIT and WILL_EXIT_CLOSE) both call willExitSecondary, 2
 * calls didExitSecondary, 4 calls willEnterSecondary, and 5 or any higher kind calls
 * didEnterSecondary. BOOL_FLAG (kind 3) takes a Boolean instead of a callback.
 */
package app.live.capture;

import com.zb.live.sdk.LiveContainerCallback;

public final class SecondaryCallbackInvoker extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final SecondaryCallbackInvoker WILL_EXIT = new SecondaryCallbackInvoker(1, 0);
    public static final SecondaryCallbackInvoker WILL_EXIT_CLOSE = new SecondaryCallbackInvoker(1, 1);
    public static final SecondaryCallbackInvoker DID_EXIT = new SecondaryCallbackInvoker(1, 2);
    public static final SecondaryCallbackInvoker BOOL_FLAG = new SecondaryCallbackInvoker(1, 3);
    public static final SecondaryCallbackInvoker WILL_ENTER = new SecondaryCallbackInvoker(1, 4);
    public static final SecondaryCallbackInvoker DID_ENTER = new SecondaryCallbackInvoker(1, 5);
    public final int kind;

    /**
     * arity is passed to the Lambda base class, and every constant passes 1.
     */
    public SecondaryCallbackInvoker(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p1) {
        switch (this.kind) {
            case 0:
                // An argument that is not a LiveContainerCallback throws ClassCastException, and a
                // null one throws NullPointerException at the call.
                LiveContainerCallback it = (LiveContainerCallback) p1;
                it.willExitSecondary();
                return kotlin.Unit.INSTANCE;
            case 1:
                it = (LiveContainerCallback) p1;
                it.willExitSecondary();
                return kotlin.Unit.INSTANCE;
            case 2:
                it = (LiveContainerCallback) p1;
                it.didExitSecondary();
                return kotlin.Unit.INSTANCE;
            case 3:
                ((Boolean) p1).booleanValue();
                return kotlin.Unit.INSTANCE;
            case 4:
                it = (LiveContainerCallback) p1;
                it.willEnterSecondary();
                return kotlin.Unit.INSTANCE;
            default:
                it = (LiveContainerCallback) p1;
                it.didEnterSecondary();
                return kotlin.Unit.INSTANCE;
        }
    }
}
