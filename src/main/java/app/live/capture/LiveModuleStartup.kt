/*
 * Records entry into the live module and logs the refreshed runtime state, letting no failure
 * escape except cancellation.
 */
package app.live.capture

import app.bridge.SdkRuntime
import version.VersionInfo
import app.logging.BridgeLogger
import kotlinx.coroutines.CancellationException

internal suspend fun startLiveModules(request: VersionInfo) {
    try {
        val entered = SdkRuntime.requireAuth().recordLiveModuleEnter(request)
        if (!entered) {
            BridgeLogger.warn("LiveContainerFragment", "live module enter record failed; continuing without blocking UI", null)
        }
        val state = SdkRuntime.refreshCurrent()
        BridgeLogger.info("LiveContainerFragment", "live module IM existing-account exists=${state.account} started=${state.candidate} connected=${state.state.account == "connected"}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        BridgeLogger.error("LiveContainerFragment", "live module startup failed; continuing without blocking UI", e)
    }
}
