/*
 * Runs a scheduled play request on the manager, accepting it only if the manager's epoch still
 * equals the one captured at scheduling and a container is available. An accepted request becomes
 * a fresh GiftPlayItem at the queue tail, the callback receives true and pump() is called;
 * otherwise the callback receives false and nothing is queued.
 */
package app.gift;

import android.util.Log;
import android.view.ViewGroup;

import app.bridge.TaskCallback;
import kotlin.jvm.internal.Intrinsics;

public final class GiftPlayTask implements Runnable {

    public final boolean fullScreen;
    public final TaskCallback callback;
    public final String source;
    public final int loops;
    public final int epoch;
    public final GiftManager manager;

    public GiftPlayTask(int epoch, GiftManager manager, String source, TaskCallback callback, int loops, boolean fullScreen) {
        this.epoch = epoch;
        this.manager = manager;
        this.source = source;
        this.callback = callback;
        this.loops = loops;
        this.fullScreen = fullScreen;
    }

    @Override
    public final void run() {
        String str = this.source;
        Intrinsics.checkNotNullParameter(str, "$source");
        GiftManager giftManager = this.manager;
        // The epoch is checked before the container, so a request scheduled before a stop is
        // reported as dropped even if no container exists either.
        if (this.epoch != giftManager.epoch) {
            Log.i("GiftManager", "play dropped — stopped after schedule source=".concat(str));
            this.callback.invoke(Boolean.valueOf(false));
        } else if ((giftManager.containerRef != null ? (ViewGroup) giftManager.containerRef.get() : null) == null) {
            Log.w("GiftManager", "play skipped — no container source=".concat(str));
            this.callback.invoke(Boolean.valueOf(false));
        } else {
            // A new request always starts with cacheRetryCount 0.
            giftManager.queue.addLast(new GiftPlayItem(str, this.loops, this.fullScreen, this.epoch, 0));
            // The callback learns of acceptance before pump() begins processing the queue.
            this.callback.invoke(Boolean.valueOf(true));
            giftManager.pump();
        }
    }
}
