package app.feed

import com.zb.live.sdk.feed.LiveFeedPager

/**
 * Runs when the pager's settle animation ends. Kind 0: the pages move on to the next room; kind 1:
 * back to the previous one; kind 2: the drag snaps back. The offset returns to rest, a moved pager
 * reports the room it settled on, and the idle state is reported.
 */
class SettleCallback(
    private val pager: LiveFeedPager,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> pager.slideToNext()
            1 -> pager.slideToPrevious()
        }
        pager.dragOffset = 0f
        pager.applyDragOffset()
        if (kind != 2) {
            pager.getRoomAt(1)?.let { room -> pager.listener?.onPagerSettle(pager.currentIndex, room) }
        }
        pager.reportIdle()
    }
}
