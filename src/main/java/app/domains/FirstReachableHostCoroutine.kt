package app.domains

import app.bridge.adapters.LiveRoomController
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class FirstReachableHostCoroutine(
    private val hostList: List<String>,
    private val client: LiveRoomController,
) {
    suspend fun run(): String? {
        // distinct runs before trimming, so "a.com" and "a.com/" are both probed.
        for (candidate in hostList.distinct().take(32)) {
            val baseUrl = candidate.trim().trimEnd('/')
            val rootUrl =
                (
                    if (baseUrl.isBlank()) {
                        ""
                    } else if (baseUrl.startsWith("https://", ignoreCase = true) || baseUrl.startsWith("http://", ignoreCase = true)) {
                        baseUrl
                    } else {
                        "https://$baseUrl"
                    }
                ).toHttpUrlOrNull()

            // Only bare HTTPS origins are probed
            if (
                rootUrl == null ||
                !rootUrl.isHttps ||
                rootUrl.username.isNotEmpty() ||
                rootUrl.password.isNotEmpty() ||
                rootUrl.encodedPath != "/" ||
                rootUrl.query != null ||
                rootUrl.fragment != null
            ) continue

            val request = Request.Builder().apply {
                url(rootUrl.newBuilder().encodedPath("/admin-assets/2026-10-19/20261019_cc869633-0536-4a19-ad12-95170dcbdaae.txt").build())
                method("GET", null)
            }.build()

            val reachable =
                try {
                    // A timeout yields null, which is not equal to true, so a slow host counts as
                    // unreachable; exceptions other than IOException propagate.
                    withTimeoutOrNull(1000L) { AssetProbeCoroutine(client, request).run() } == true
                } catch (_: IOException) {
                    false
                }
            if (reachable) return rootUrl.toString().trimEnd('/')
        }
        return null
    }
}
