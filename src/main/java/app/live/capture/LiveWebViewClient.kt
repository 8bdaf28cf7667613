/*
 * Drives the host fragment's page-load guard from WebView callbacks: each real page start arms a
 * 15-second timeout, and a finish, main-frame error or HTTP error for the tracked key settles it.
 * After every finish the host also re-injects theme, insets and session into the page and
 * refreshes screen-capture state from the URL.
 */
package app.live.capture

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.SdkRuntime
import app.bridge.TaskCallback
import com.zb.live.sdk.LiveContainerFragment
import widget.PageLoadGuard

internal class LiveWebViewClient(
    private val host: LiveContainerFragment,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val guard = host.pageLoadGuard ?: return
        val handler = guard.handler
        // Blank and about:blank starts are skipped so they neither reset the guard nor arm a
        // timeout.
        if (url.isNullOrBlank() || url == "about:blank") return
        // Bumping the generation and clearing every pending message drops the previous load's
        // timeout before a new one is posted.
        guard.generation++
        handler.removeCallbacksAndMessages(null)
        guard.key = PageLoadGuard.keyOf(url)
        guard.finished = false
        guard.indexPageSeen = false
        guard.finish(false)
        handler.postDelayed(PageLoadGuard.TimeoutTask(guard.generation, guard), 15_000L)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val page = host.screenCapturePageFromUrl(url)
        if (page != null) {
            host.updateScreenCaptureState(page)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val guard = host.pageLoadGuard
        if (guard != null && !guard.finished && PageLoadGuard.keyOf(url) == guard.key && !guard.indexPageSeen) {
            // A page whose key ends in /index.html is not marked finished; the first such finish
            // sets indexPageSeen and calls onTimeout with the current generation instead, so later
            // finishes of the same key are skipped.
            if (!guard.key.endsWith("/index.html")) {
                guard.finished = true
                guard.handler.removeCallbacksAndMessages(null)
                guard.finish(false)
            } else {
                guard.indexPageSeen = true
                val generation = guard.generation
                if (!guard.finished) guard.onTimeout(TaskCallback(generation, guard))
            }
        }
        host.screenCapturePageFromUrl(url)?.let(host::updateScreenCaptureState)
        host.injectTheme()
        host.injectHostStandaloneGuard()
        host.emitSystemInsets()
        host.injectSession()
        host.latestRecommendLoadEvent?.let { host.bridge.emitEvent(it.first, it.second) }
        SdkRuntime.publishCurrentState()
        // Query and fragment are stripped, so for example …/room.html?id=1#top still counts as the
        // room page.
        val navigationUrl = url?.substringBefore('#')?.substringBefore('?').orEmpty()
        if (navigationUrl.endsWith("/room.html") && host.isInRoomMode()) {
            host.secondaryWindowTransition?.onWebPageReady(host.webView)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures for the URL the guard is tracking mark the load as failed.
        if (request?.isForMainFrame == true && PageLoadGuard.keyOf(request.url.toString()) == host.pageLoadGuard?.key) {
            host.pageLoadGuard?.fail()
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true && PageLoadGuard.keyOf(request.url.toString()) == host.pageLoadGuard?.key) {
            host.pageLoadGuard?.fail()
        }
    }
}
