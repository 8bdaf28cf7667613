package app.tasks;

import android.util.Log;
import app.gift.GiftManager;
import app.gift.GiftPlayItem;

/**
 * An SVGA parse failure, run on the gift handler. A stale result (another epoch or item) is
 * dropped; otherwise the cached file is dropped and the item fetched once more, and a second
 * failure fails the item with "svga_parse".
 */
public final class ParseErrorTask implements Runnable {
    public final int epoch;
    public final GiftManager manager;
    public final GiftPlayItem item;
    public final String source;

    public ParseErrorTask(int epoch, GiftManager manager, GiftPlayItem item, String source) {
        this.epoch = epoch;
        this.manager = manager;
        this.item = item;
        this.source = source;
    }

    @Override
    public void run() {
        if (epoch != manager.epoch || manager.current != item) return;
        if (item.cacheRetryCount < 1) {
            Log.w("GiftManager", "svga parse failed, refetching source=" + source);
            manager.retryFromNetwork(item);
            return;
        }
        GiftManager.failItem(manager, item, "svga_parse");
    }
}
