/*
 * Receives the captured Bitmap for one request. Only while the controller is open and its
 * generation still equals requestId does it put a non-null bitmap on the overlay and then call
 * onSnapshot. A null bitmap still triggers onSnapshot and leaves the overlay's current image; a
 * closed or stale request is dropped entirely.
 */
package app.live.capture;

import android.graphics.Bitmap;

public final class SnapshotApplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final SnapshotOverlayController controller;
    public final int requestId;
    public final ShowSecondaryDialogLambda onSnapshot;

    public SnapshotApplier(SnapshotOverlayController controller, int requestId, ShowSecondaryDialogLambda onSnapshot) {
        super(1);
        this.controller = controller;
        this.requestId = requestId;
        this.onSnapshot = onSnapshot;
    }

    @Override
    public Object invoke(Object p1) {
        Bitmap p1Bitmap = (Bitmap) p1;
        if (!this.controller.closed && this.requestId == this.controller.generation) {
            if (p1Bitmap != null) {
                this.controller.overlay.setSnapshot(p1Bitmap);
            }
            this.onSnapshot.invoke();
        }
        return kotlin.Unit.INSTANCE;
    }
}
