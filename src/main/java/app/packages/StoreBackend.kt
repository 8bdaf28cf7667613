package app.packages

import android.content.Context
import java.io.File

/**
 * Disk storage of downloaded H5 packages: one folder per version under files/live_sdk_h5, the
 * current version in preferences, and at most [retainCount] versions kept.
 */
class StoreBackend(context: Context, val retainCount: Int) {
    val root = File(context.filesDir, "live_sdk_h5")
    private val prefs = context.getSharedPreferences("live_sdk_h5", Context.MODE_PRIVATE)

    fun currentVersion(): String? = prefs.getString("current", null)

    fun packageDir(version: String): File = File(root, version)

    /** Writes a complete package, makes it current and drops the oldest surplus versions. */
    fun install(version: String, files: Map<String, ByteArray>) {
        require(version.isNotBlank() && !version.contains('/') && !version.startsWith(".")) { "bad package version: $version" }
        val staging = File(root, ".staging-$version").apply { deleteRecursively(); mkdirs() }
        for ((name, bytes) in files) {
            val target = File(staging, name)
            require(target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { "bad package file: $name" }
            target.parentFile?.mkdirs()
            target.writeBytes(bytes)
        }
        val dir = packageDir(version).apply { deleteRecursively() }
        check(staging.renameTo(dir)) { "package install failed: $version" }
        prefs.edit().putString("current", version).commit()
        val old = root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") && f.name != version }
            .orEmpty().sortedByDescending { it.lastModified() }
        old.drop((retainCount - 1).coerceAtLeast(0)).forEach { it.deleteRecursively() }
    }
}
