/*
 * Carries one of two deferred actions, chosen by which constructor built it, in a shared set of
 * untyped fields that run() casts back. Mode 0 reports a VAP playback failure for a gift item, but
 * only while that item is still the manager's current play in the same epoch on the same AnimView.
 * Mode 1 handles a frame-wait timeout for a SnapshotOverlayController, logging only while the
 * controller is open and on the same generation, then always handing off to finishTimeout.
 */
package app.gift;

import java.io.Serializable;

import util.Outlines;
import com.tencent.qgame.animplayer.AnimView;

import kotlin.jvm.functions.Function0;
import app.live.capture.SnapshotOverlayController;
import app.logging.BridgeLogger;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class GiftDeferredTask implements Runnable {
    public final int mode;
    public final Object item, manager, view;
    public final Serializable message;
    public final int code;

    public GiftDeferredTask(GiftPlayItem item, GiftManager manager, AnimView view, int code, String message) {
        this.mode = 0;
        this.item = item;
        this.code = code;
        this.manager = manager;
        this.view = view;
        this.message = message;
    }

    /**
     * Reuses the fields differently: item holds the controller, code the generation, manager and
     * view the two refs, and message the completion lambda.
     */
    public GiftDeferredTask(int generation, SnapshotOverlayController controller, Function0 completed, Ref.BooleanRef onCancel, Ref.ObjectRef onComplete) {
        this.mode = 1;
        this.item = controller;
        this.code = generation;
        this.manager = onCancel;
        this.view = onComplete;
        this.message = (Lambda) completed;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // VAP deferred task
                GiftPlayItem item = (GiftPlayItem) this.item;
                GiftManager manager = (GiftManager) this.manager;
                AnimView view = (AnimView) this.view;
                String message = (String) this.message;
                
                // All three checks drop stale reports: if manager.epoch has moved from 3 to 4
                // since this task was posted for an item of epoch 3, nothing is logged and the
                // item is not failed.
                if (item.epoch == manager.epoch && manager.current == item && manager.animView == view) {
                    StringBuilder sb = new StringBuilder("vap failed type=");
                    sb.append(this.code);
                    sb.append(" msg=");
                    sb.append(message);
                    sb.append(" source=");
                    Outlines.appendAndWarn(item.source, "GiftManager", sb);
                    GiftManager.failItem(manager, item, "vap_decode");
                    return;
                }
                return;
            default:
                // Frame wait timeout task
                SnapshotOverlayController controller = (SnapshotOverlayController) this.item;
                Ref.BooleanRef onCancel = (Ref.BooleanRef) this.manager;
                Ref.ObjectRef onComplete = (Ref.ObjectRef) this.view;
                Lambda completed = (Lambda) this.message;
                
                int localGeneration = this.code;
                if (!controller.closed && localGeneration == controller.generation) {
                    BridgeLogger.log("RoomDialogTransition", "Frame wait timed out; completing handoff", null);
                }
                
                // finishTimeout runs even when the controller is closed or the generation is
                // stale; only the log line depends on those checks.
                SnapshotOverlayController.finishTimeout(localGeneration, controller, (Function0) completed, onCancel, onComplete);
                return;
        }
    }
}
