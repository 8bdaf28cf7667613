package com.zb.live.sdk

import app.live.capture.PageEntryKind

/** Container events for the host app; set with [LiveSDK.setContainerCallback]. */
interface LiveContainerCallback {
    fun onRequestClose()

    fun onPageLevelChanged(level: PageEntryKind)

    fun willEnterSecondary()

    fun willExitSecondary()

    fun didEnterSecondary()

    fun didExitSecondary()

    fun onModeChanged(mode: String)

    fun onHostTabSwitchRequested(direction: LiveTabDirection)
}
