/*
 * Reads the stored active base URL, strips trailing slashes, and turns a blank or missing value
 * into null before passing it with the snapshot to the fetcher.
 */
package app.domains

import android.content.SharedPreferences

internal class LoadBaseUrl(
    private val fetcher: HostFetcher,
    private val snapshot: DomainSnapshot,
    private val router: DomainRouter
) {
    suspend operator fun invoke(): Any? {
        val prefs = router.store.prefs as SharedPreferences
        val baseUrl = prefs.getString("client.active_base_url", null)
            ?.trimEnd('/')
            ?.takeUnless { it.isBlank() }
        return fetcher.resolve(snapshot, baseUrl)
    }
}
