package com.zb.live.sdk

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import app.bridge.TabKind
import app.live.capture.PageRoute

/**
 * Full-screen container opened by [LiveSDK.open], [LiveSDK.openBottomTabs] and
 * [LiveSDK.openRecharge]: holds one [LiveContainerFragment] built from the intent's extras
 * (`extra_theme`, `extra_page`, `extra_navigation_mode`); closing the container finishes it.
 */
open class LiveContainerActivity : FragmentActivity() {
    val containerFragment: LiveContainerFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? LiveContainerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this).apply { id = CONTAINER_ID }
        setContentView(frame)
        if (savedInstanceState == null) {
            val theme = intent.getStringExtra(LiveContainerFragment.EXTRA_THEME)?.let { LiveTheme.valueOf(it) }
            val page = intent.getStringExtra(LiveContainerFragment.EXTRA_PAGE)?.let { PageRoute.valueOf(it) } ?: PageRoute.HOME
            val navigation = intent.getStringExtra(LiveContainerFragment.EXTRA_NAVIGATION_MODE)?.let { TabKind.valueOf(it) }
                ?: TabKind.HEADER_ENTRIES
            val fragment = LiveContainerFragment.newInstance(theme, true, page, navigation)
            supportFragmentManager.beginTransaction().add(CONTAINER_ID, fragment, FRAGMENT_TAG).commitNow()
        }
        // The page's back first; the fragment closes the container when the page does not take it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (containerFragment?.dispatchBack() != true) finish()
            }
        })
    }

    companion object {
        const val FRAGMENT_TAG = "live_container"
        /** The id of the frame that holds the fragment (any id unique in this activity). */
        const val CONTAINER_ID = 0x0f0e0001
    }
}
