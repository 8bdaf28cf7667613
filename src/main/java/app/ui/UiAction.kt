package app.ui

import com.zb.live.sdk.LiveContainerFragment

/**
 * Work BridgeAction hands to the UI thread. Kind 14: prepare the full-screen secondary
 * presentation of [page] in [fragment]; [ready] receives whether it was accepted.
 */
class UiAction(
    private val fragment: LiveContainerFragment,
    private val ready: Function1<*, *>,
    private val page: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        fragment.prepareSecondaryPresentation(page, ready as (Boolean) -> Unit)
    }
}
