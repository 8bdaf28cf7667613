/*
 * Watches the container's layout and posts a DeferredTask for the owning view onto the container's
 * queue, so that work runs after the current layout pass, but only when the width or height really
 * changed.
 */
package app.live.view;

import android.view.View;

import deferred.DeferredTask;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final LiveSdkPlatformView owner;

    public LayoutChangeListener(LiveSdkPlatformView owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        final int previousWidth = oldRight - oldLeft;
        final int currentWidth = right - left;
        final int previousHeight = oldBottom - oldTop;
        final int currentHeight = bottom - top;
        // A move alone is ignored: bounds 0,0,100,50 becoming 10,10,110,60 keep 100x50, so nothing
        // is posted.
        if (currentWidth != previousWidth || currentHeight != previousHeight) {
            owner.container.post(new DeferredTask(4, owner));
        }
    }
}
