/*
 * Function1 that receives a completion callback and passes it, together with the controller's
 * frame, to windowHook, which SnapshotOverlayController binds to
 * WebViewReadyHelper.afterWindowFrame.
 */
package app.live.capture;

public final class ReadyListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final SnapshotOverlayController controller;

    public ReadyListener(SnapshotOverlayController controller, int kind) {
        super(1);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public Object invoke(Object p1) {
        kotlin.jvm.functions.Function0 p1Function = (kotlin.jvm.functions.Function0) p1;
        controller.windowHook.invoke(controller.frame, p1Function);
        return kotlin.Unit.INSTANCE;
    }
}
