/*
 * Copies a URI into the cache and passes the path, or null if copying threw, to the callback on
 * the main thread.
 */
package app.live.capture

import android.net.Uri
import com.zb.live.sdk.LiveContainerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveContainerFragment.copyUriToCache(uri: Uri, callback: suspend (String?) -> Unit) {
    val path = runCatching { copyUriToCache(uri) }.getOrNull()
    withContext(Dispatchers.Main) { callback(path) }
}
