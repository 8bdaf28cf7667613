package app.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.zb.live.sdk.feed.LiveFeedPager

/**
 * Ends one run of the pager's offset animation: the action runs only if no later run or cancel
 * (which bump dragGeneration) came in between.
 */
class AnimationEndListener(
    private val pager: LiveFeedPager,
    private val generation: Int,
    private val action: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (pager.dragGeneration.element != generation) return
        pager.offsetAnimator = null
        action()
    }
}
