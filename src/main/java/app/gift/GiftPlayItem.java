/*
 * Describes one gift animation request: what to play, how many loops, whether full screen, the
 * manager epoch it belongs to and its cache retry count. Equality and hashing use all five values,
 * so the same source queued in another epoch or with another retry count counts as a different
 * request.
 */
package app.gift;

import util.Outlines;

import kotlin.jvm.internal.Intrinsics;

public final class GiftPlayItem {
    public final String source;
    public final int loops;
    public final boolean fullScreen;
    public final int epoch;
    public final int cacheRetryCount;

    public GiftPlayItem(String source, int loops, boolean fullScreen, int epoch, int cacheRetryCount) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.source = source;
        this.loops = loops;
        this.fullScreen = fullScreen;
        this.epoch = epoch;
        this.cacheRetryCount = cacheRetryCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GiftPlayItem)) {
            return false;
        }
        GiftPlayItem giftPlayItem = (GiftPlayItem) obj;
        // The constructor rejects a null source, so both sources compared here are non-null.
        if (!Intrinsics.areEqual(this.source, giftPlayItem.source)) {
            return false;
        }
        if (this.loops != giftPlayItem.loops) {
            return false;
        }
        if (this.fullScreen != giftPlayItem.fullScreen) {
            return false;
        }
        if (this.epoch != giftPlayItem.epoch) {
            return false;
        }
        return this.cacheRetryCount == giftPlayItem.cacheRetryCount;
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.source.hashCode() * 31;
        // Folds loops, then fullScreen, then epoch into the running hash, passing 31 as the
        // multiplier each time; cacheRetryCount is added last without multiplying.
        int withFullScreen = Outlines.mixBoolean(Outlines.mixInt(this.loops, iHashCode, 31), 31, this.fullScreen);
        int withEpoch = Outlines.mixInt(this.epoch, withFullScreen, 31);
        return Integer.hashCode(this.cacheRetryCount) + withEpoch;
    }

    @Override
    public final String toString() {
        // Builds text such as PlayItem(source=a.svga, loops=1, fullScreen=false, epoch=2,
        // cacheRetryCount=0); the helper is given the retry count and ')' to finish it.
        return Outlines.appendAndClose(new StringBuilder("PlayItem(source=").append(this.source).append(", loops=").append(this.loops)
                .append(", fullScreen=").append(this.fullScreen).append(", epoch=").append(this.epoch)
                .append(", cacheRetryCount="), this.cacheRetryCount, ')');
    }
}
