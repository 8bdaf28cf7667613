/*
 * Takes the snapshot cover off the controller's frame, drops its bitmap and redraws it. Kind 0
 * does only that. Any other kind first clears snapshotHidden, snapshotAfterWeb and changePending;
 * because onWebPageReady and reveal both stop while changePending is true, only this kind lets
 * them act again after a swap.
 */
package app.live.capture;

import android.view.ViewGroup;

public final class RemoveOverlayAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SnapshotOverlayController controller;

    public RemoveOverlayAction(SnapshotOverlayController controller, int kind) {
        super(0);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                SnapshotOverlayController c = this.controller;
                ViewGroup frame = c.frame;
                SnapshotView overlay = c.overlay;
                // After removal the overlay has no parent, which is what onWebPageReady, reveal
                // and attachOverlay check.
                frame.removeView(overlay);
                overlay.snapshot = null;
                overlay.invalidate();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                controller.snapshotHidden = false;
                controller.snapshotAfterWeb = false;
                controller.changePending = false;
                controller.frame.removeView(controller.overlay);
                controller.overlay.snapshot = null;
                controller.overlay.invalidate();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
