package app.packages

import android.net.Uri
import app.net.NetworkPackage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient

/**
 * The H5 package store. [prepare] picks the installed package as the entry; [warmUpSilently]
 * fetches a newer one in the background, used from the next [prepare] on. Without an installed
 * package the page loads from the package bundled in the assets.
 */
class SdkPackages {
    lateinit var storeBackend: StoreBackend
    var watcherHelper: Any? = null
    lateinit var loader: PackageLoader
    var lock: Any = Any()
    var activePackage: AtomicReference<File?> = AtomicReference(null)
    var loading: AtomicBoolean = AtomicBoolean(false)
    var network: NetworkPackage = NetworkPackage(OkHttpClient())

    fun prepare() {
        synchronized(lock) {
            val version = storeBackend.currentVersion() ?: return
            val dir = storeBackend.packageDir(version)
            if (activePackage.get() == dir) return
            if (File(dir, "index.html").isFile) activePackage.set(dir)
        }
    }

    /** Runs one update unless another is in flight; false when skipped. */
    fun warmUpSilently(): Boolean {
        if (!loading.compareAndSet(false, true)) return false
        try {
            loader.update(network.httpClient)
        } finally {
            loading.set(false)
        }
        return true
    }

    /** The entry page: index.html of the installed package, or of the one bundled in the assets. */
    fun entryUrl(): String {
        val dir = activePackage.get() ?: return BUNDLED_ENTRY
        return Uri.fromFile(File(dir, "index.html")).toString()
    }

    companion object {
        /** The H5 package that ships in the SDK's assets (the call screen loads it too). */
        const val BUNDLED_ENTRY = "file:///android_asset/live_h5/index.html"
    }
}
