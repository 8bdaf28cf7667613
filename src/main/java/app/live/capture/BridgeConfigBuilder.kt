/*
 * Builds the session payload the web bridge receives after a best-effort login, adds device,
 * version and layout flags, and applies it on the main thread.
 */
package app.live.capture

import android.os.Build
import app.bridge.SdkRuntime
import com.zb.live.sdk.LiveContainerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun LiveContainerFragment.buildBridgeConfig() {
    // A failed login is ignored so the payload is still built.
    runCatching { SdkRuntime.requireAuth().ensureLoggedIn(null) }
    val config = SdkRuntime.requireAuth().buildSessionPayload().apply {
        put("packageVersion", bridge.versionInfo.packageVersion)
        put("deviceId", SdkRuntime.requireMetrics().deviceId)
        SdkRuntime.requireRtc()
        put("nativeVideoBlur", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        put("nativeFeedPager", true)
        put("tabEmbed", !finishHostOnClose)
        put("embedMode", embedMode.wireValue())
        put(
            "navigationMode",
            when (navigationMode) {
                app.bridge.TabKind.HEADER_ENTRIES -> "header-entries"
                app.bridge.TabKind.BOTTOM_TABS -> "bottom-tabs"
            },
        )
        // Only non-home routes send hostEntry, as the lowercase route name in the root locale so
        // it never depends on device language.
        if (containerPage != PageRoute.HOME) put("hostEntry", containerPage.name.lowercase(Locale.ROOT))
    }
    withContext(Dispatchers.Main) { applyBridgeConfig(config) }
}
