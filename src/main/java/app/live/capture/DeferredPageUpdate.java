/*
 * Defers one of two page updates from the live container fragment until the UI thread's message
 * queue runs it. Which constructor is used decides the mode: one refreshes the screen-capture
 * state, first presenting any pending room entry when the flag is true; the other reports that a
 * secondary page has rendered. Both modes do nothing if the fragment is no longer added or its
 * views are not ready when the runnable finally runs.
 */
package app.live.capture;

import kotlin.jvm.internal.Intrinsics;
import com.zb.live.sdk.LiveContainerFragment;

public final class DeferredPageUpdate implements Runnable {

    /**
     * 0 selects the screen-capture update and any other value selects the secondary-page callback;
     * only the constructor used sets it.
     */
    public final int kind;

    public final LiveContainerFragment fragment;

    public final String page;

    public final boolean captureState;

    /**
     * Page before flag gives kind 1, the secondary-page callback.
     */
    public DeferredPageUpdate(LiveContainerFragment liveContainerFragment, String str, boolean z) {
        this.kind = 1;
        this.fragment = liveContainerFragment;
        this.page = str;
        this.captureState = z;
    }

    /**
     * Flag before page gives kind 0, the screen-capture update.
     */
    public DeferredPageUpdate(LiveContainerFragment liveContainerFragment, boolean z, String str) {
        this.kind = 0;
        this.fragment = liveContainerFragment;
        this.captureState = z;
        this.page = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveContainerFragment liveContainerFragment = this.fragment;
                Intrinsics.checkNotNullParameter(liveContainerFragment, "this$0");
                String str = this.page;
                Intrinsics.checkNotNullParameter(str, "$page");
                // The runnable runs later than it was created, so the fragment may have been
                // removed or its views torn down by then; in that case the update is dropped.
                if (!liveContainerFragment.isAdded() || !liveContainerFragment.viewsReady) {
                    return;
                }
                boolean z = this.captureState;
                // A pending room entry is presented only when the flag is true, and that happens
                // before updateScreenCaptureState is called.
                if (z) {
                    PendingEntry roomEntryState = liveContainerFragment.roomEntryPresentation.pending;
                    if (roomEntryState != null) {
                        liveContainerFragment.roomEntryPresentation.present(roomEntryState.entryId);
                    }
                }
                liveContainerFragment.updateScreenCaptureState(str, z);
                return;
            default:
                LiveContainerFragment liveContainerFragment2 = this.fragment;
                Intrinsics.checkNotNullParameter(liveContainerFragment2, "this$0");
                String str2 = this.page;
                Intrinsics.checkNotNullParameter(str2, "$page");
                // This is the same liveness check as kind 0, and the callback is skipped when it
                // fails.
                if (liveContainerFragment2.isAdded() && liveContainerFragment2.viewsReady) {
                    liveContainerFragment2.onSecondaryPageRendered(str2, this.captureState);
                    return;
                }
                return;
        }
    }
}
