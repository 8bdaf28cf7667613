package app.live.capture

import android.content.Context
import android.net.Uri
import app.bridge.SdkRuntime
import app.codec.ManifestParser
import version.VersionInfo
import com.zb.live.sdk.LiveContainerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun LiveContainerFragment.loadManifest(appContext: Context, mode: Int) {
    val entry = SdkRuntime.packages.entryUrl()
    // Reading and parsing both fall back to no manifest on any failure.
    // The store hands the entry page (…/index.html); the manifest is read from its folder.
    val manifest = runCatching { readProtoManifest(appContext, entry.substringBeforeLast('/'))?.let(ManifestParser::parse) }.getOrNull()
    // Without a readable manifest, the client gets an empty version and a zero build time.
    val http = VersionInfo(manifest?.version ?: "", manifest?.buildTime ?: 0L, 1)
    withContext(Dispatchers.Main) { loadH5Page(mode, http, entry) }
}

private fun readProtoManifest(context: Context, entry: String): String? {
    val uri = Uri.parse(entry)
    // Only file: entries can carry a manifest; other schemes load with none.
    if (uri.scheme != "file") return null
    val path = uri.path ?: return null
    // A trailing slash is dropped first, so "/a/b/" and "/a/b" both give "/a/b/manifest.json".
    val manifestPath = path.removeSuffix("/") + "/manifest.json"
    return runCatching {
        if (manifestPath.startsWith("/android_asset/")) {
            // AssetManager paths are relative, so the "/android_asset/" prefix is stripped before
            // opening.
            context.assets.open(manifestPath.substringAfter("/android_asset/")).bufferedReader().use { it.readText() }
        } else {
            File(manifestPath).readText()
        }
    }.getOrNull()
}
