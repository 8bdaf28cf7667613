/*
 * Runnable that performs one posted action on a LiveContainerFragment, chosen by kind: 0 calls
 * refreshAfterPost, 1 relayoutAfterPost, 2 syncAfterPost, 3 updateNativeFeedSurface(false), and
 * any other kind logs feedSurfaceVisible.
 */
package app.live.capture;

import app.feed.RoomFeedController;
import com.zb.live.sdk.LiveContainerFragment;

import app.logging.BridgeLogger;

public final class LiveRecommendRetryTask implements Runnable {
    public final int kind;
    public final LiveContainerFragment fragment;

    /**
     * Fixes kind at 4, so run takes the logging branch.
     */
    public LiveRecommendRetryTask(RoomFeedController controller, LiveContainerFragment fragment) {
        this.kind = 4;
        this.fragment = fragment;
    }

    public void run() {
        switch (this.kind) {
            case 0:
                LiveContainerFragment.refreshAfterPost(this.fragment);
                return;
            case 1:
                LiveContainerFragment.relayoutAfterPost(this.fragment);
                return;
            case 2:
                LiveContainerFragment.syncAfterPost(this.fragment);
                return;
            case 3:
                this.fragment.updateNativeFeedSurface(false);
                return;
            default:
                BridgeLogger.info("LiveContainerFragment", "recommend retry requested visible=" + this.fragment.feedSurfaceVisible);
                return;
        }
    }

    /**
     * Kinds 0 to 3 select a fragment call; any other value logs.
     */
    public LiveRecommendRetryTask(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    /**
     * kind is fixed at 3, so run calls updateNativeFeedSurface(false).
     */
    public LiveRecommendRetryTask(LiveContainerFragment fragment, boolean surfaceVisible) {
        this.kind = 3;
        this.fragment = fragment;
    }
}
