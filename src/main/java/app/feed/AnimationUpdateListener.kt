package app.feed

import android.animation.ValueAnimator
import com.zb.live.sdk.feed.LiveFeedPager

/** Kind 0: each frame of the pager's offset animation moves the pages to the animated offset. */
class AnimationUpdateListener(
    private val pager: LiveFeedPager,
    private val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        pager.dragOffset = animation.animatedValue as Float
        pager.applyDragOffset()
    }
}
