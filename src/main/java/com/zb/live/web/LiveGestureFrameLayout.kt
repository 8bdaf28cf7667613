package com.zb.live.web

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The live surface: the container's root, which moves into the secondary dialog and back.
 * While [blocked], horizontal pager gestures are not taken from its children.
 */
class LiveGestureFrameLayout(context: Context) : FrameLayout(context) {
    @JvmField var blocked = false
    @JvmField var blockReason = ""

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (blocked) parent?.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }
}
