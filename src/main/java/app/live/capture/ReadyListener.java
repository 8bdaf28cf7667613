package app.live.capture;

public final class ReadyListener extends b7.i_2 implements a7.l_2 {
    public final int kind;
    public final SnapshotOverlayController controller;

    public ReadyListener(SnapshotOverlayController controller, int kind) {
        super(1);
        this.kind = kind;
        this.controller = controller;
    }

    /**
     * Passes the completion callback, together with the controller's frame, to windowHook, which
     * is bound to afterWindowFrame.
     */
    @Override
    public Object invoke(Object p1) {
        a7.a_2 p1Function = (a7.a_2) p1;
        controller.windowHook.d(controller.frame, p1Function);
        return N6.k.a;
    }
}
