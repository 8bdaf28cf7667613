/*
 * Shows the URL from the intent's extra in a WebView with JavaScript and DOM storage on, below a
 * bar with a close button and a horizontal progress bar fed by the chrome client's load progress
 * (0 to 100). Page-load events go to CustomerServiceWebClient, and the companion's showError is
 * the only code here that reveals the error panel over the WebView. The views are built before
 * loading starts, and onDestroy destroys the WebView and drops the reference.
 */
package com.zb.live.sdk

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import app.live.capture.BackPressAction
import app.live.capture.ClickHandler
import app.live.capture.CustomerServiceWebClient
import app.live.capture.InsetsPaddingListener
import app.live.capture.SecondaryBackCallback

/**
 * Customer-service page (`extra_customer_url`, started by SdkRuntime.openCustomerService): a
 * WebView with a progress bar and an error panel whose button loads the page again.
 */
class CustomerServiceActivity : ComponentActivity() {
    /**
     * Nullable so that onDestroy can clear it after destroying the view; later calls through
     * webView?. then do nothing.
     */
    @JvmField var webView: WebView? = null
    lateinit var errorPanel: View
    lateinit var progressBar: ProgressBar
    lateinit var errorText: TextView
    @JvmField var customerUrl = ""
    /**
     * Only showError sets this, and nothing in this class sets it back to false.
     */
    @JvmField var loadFailed = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, and that empty string still goes to loadUrl at
        // the end of onCreate.
        customerUrl = intent.getStringExtra(EXTRA_CUSTOMER_URL).orEmpty()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val close = Button(this).apply { text = "关闭" }
        close.setOnClickListener { BackPressAction(this, 2).invoke() }
        bar.addView(close)
        bar.addView(TextView(this).apply { text = "客服" })
        root.addView(bar)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(progressBar, LinearLayout.LayoutParams(-1, -2))
        val content = FrameLayout(this)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = CustomerServiceWebClient(this@CustomerServiceActivity)
            webChromeClient = object : android.webkit.WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // The bar's max of 100 matches the 0 to 100 range the chrome client reports.
                    progressBar.progress = newProgress
                }
            }
        }
        webView = web
        content.addView(web, FrameLayout.LayoutParams(-1, -1))
        errorText = TextView(this)
        val retry = Button(this).apply { text = "重试" }
        retry.setOnClickListener(ClickHandler(1, this))
        errorPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Hidden until showError makes it visible; it is added after the WebView in the same
            // FrameLayout, so it draws over the page.
            visibility = View.GONE
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(errorText)
            addView(retry)
        }
        content.addView(errorPanel, FrameLayout.LayoutParams(-1, -1))
        // A height of 0 with weight 1 gives the content all the height left below the bar and the
        // progress bar.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(
            root,
            InsetsPaddingListener(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom, 0),
        )
        // WebView history first, then the next callback (which finishes the activity).
        onBackPressedDispatcher.addCallback(
            this,
            SecondaryBackCallback(onBackPressedDispatcher) { BackPressAction(this, 0).invoke() as Boolean },
        )
        // Loading starts only after the progress bar, error panel and clients exist, so early
        // progress or error callbacks find them set.
        web.loadUrl(customerUrl)
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CUSTOMER_URL = "extra_customer_url"

        /** Kept for the decompiled callers that read it; it carries no state. */
        @JvmField val flags: Int = 0

        /** Marks the load failed and shows [message] on the error panel. */
        @JvmStatic
        fun showError(activity: CustomerServiceActivity, message: String) {
            activity.loadFailed = true
            // The progress bar stays gone after this, because nothing here shows it again.
            activity.progressBar.visibility = View.GONE
            activity.errorText.text = message
            activity.errorPanel.visibility = View.VISIBLE
        }
    }
}
