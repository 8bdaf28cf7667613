package app.live.capture;

import com.zb.live.sdk.LiveContainerCallback;

public final class SecondaryCallbackInvoker extends b7.i_2 implements a7.l_2 {
    /**
     * WILL_EXIT and WILL_EXIT_CLOSE both call willExitSecondary and differ only in kind.
     */
    public static final SecondaryCallbackInvoker WILL_EXIT = new SecondaryCallbackInvoker(1, 0);
    public static final SecondaryCallbackInvoker WILL_EXIT_CLOSE = new SecondaryCallbackInvoker(1, 1);
    public static final SecondaryCallbackInvoker DID_EXIT = new SecondaryCallbackInvoker(1, 2);
    public static final SecondaryCallbackInvoker BOOL_FLAG = new SecondaryCallbackInvoker(1, 3);
    public static final SecondaryCallbackInvoker WILL_ENTER = new SecondaryCallbackInvoker(1, 4);
    public static final SecondaryCallbackInvoker DID_ENTER = new SecondaryCallbackInvoker(1, 5);
    public final int kind;

    public SecondaryCallbackInvoker(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p1) {
        // Kind 3 only unboxes its argument: a null argument throws NullPointerException, and a
        // non-Boolean throws ClassCastException. Kind 5 and any value above it call
        // didEnterSecondary. Every other kind casts its argument to LiveContainerCallback.
        switch (this.kind) {
            case 0:
                LiveContainerCallback it = (LiveContainerCallback) p1;
                it.willExitSecondary();
                return N6.k.a;
            case 1:
                it = (LiveContainerCallback) p1;
                it.willExitSecondary();
                return N6.k.a;
            case 2:
                it = (LiveContainerCallback) p1;
                it.didExitSecondary();
                return N6.k.a;
            case 3:
                ((Boolean) p1).booleanValue();
                return N6.k.a;
            case 4:
                it = (LiveContainerCallback) p1;
                it.willEnterSecondary();
                return N6.k.a;
            default:
                it = (LiveContainerCallback) p1;
                it.didEnterSecondary();
                return N6.k.a;
        }
    }
}
