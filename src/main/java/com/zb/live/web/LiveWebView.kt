package com.zb.live.web

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView the SDK's bundled H5 pages run in: JavaScript and DOM storage on (the pages need
 * both), media may start without a gesture, and a transparent background so native video views
 * under the page stay visible.
 */
class LiveWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        setBackgroundColor(Color.TRANSPARENT)
    }
}
