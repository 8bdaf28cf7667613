/*
 * Runs one of three teardown actions on a GiftManager, picked by the integer mode fixed at
 * construction, so one Runnable type can be posted for each. Mode 0 resets the manager and clears
 * its queued, pending, active and retry bookkeeping. Mode 1 detaches and drops both animation
 * views. Any other mode only calls reset.
 */
package app.gift;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tencent.qgame.animplayer.AnimView;

import kotlinx.coroutines.JobKt;
import kotlin.jvm.internal.Intrinsics;

public final class GiftCleanupTask implements Runnable {

    public final GiftManager manager;
    public final int mode;

    public GiftCleanupTask(GiftManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Full reset of the manager state
                GiftManager giftManager = this.manager;

                // reset runs first; the flag and collections below are then set explicitly, so the
                // manager ends up not stopped and with everything emptied.
                giftManager.reset();
                giftManager.stopped = false;
                // Cancels only the child jobs of the scope's context, so the scope itself stays
                // usable for later work.
                JobKt.cancelChildren(giftManager.scope.getCoroutineContext(), null);
                giftManager.pendingSources.clear();
                // The count is zeroed together with pendingSources so the two stay in step.
                giftManager.pendingCount = 0;
                giftManager.pendingPlays.clear();
                giftManager.activeItems.clear();
                giftManager.retryItems.clear();
                return;
            }
            case 1: {
                // Detach both animation views from their parents
                GiftManager giftManager = this.manager;
                Intrinsics.checkNotNullParameter(giftManager, "this$0");
                View view = giftManager.view;
                if (view != null) {
                    ViewParent parent = view.getParent();
                    // Only a ViewGroup parent can remove the child; with a null or other parent
                    // the view stays attached, though the field is still cleared below.
                    ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (group != null) {
                        group.removeView(view);
                    }
                }
                giftManager.view = null;
                AnimView animView = giftManager.animView;
                if (animView != null) {
                    // Playback is stopped before the AnimView is detached and the field dropped.
                    animView.stopPlay();
                    ViewParent parent = animView.getParent();
                    ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (group != null) {
                        group.removeView(animView);
                    }
                }
                giftManager.animView = null;
                return;
            }
            default: {
                GiftManager giftManager = this.manager;
                Intrinsics.checkNotNullParameter(giftManager, "this$0");
                giftManager.reset();
                return;
            }
        }
    }
}
