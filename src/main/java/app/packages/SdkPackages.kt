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
 * package the page loads from the backend ({api}/h5/).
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
            if (activePackage.get() != null) return
            val version = storeBackend.currentVersion() ?: return
            val dir = storeBackend.packageDir(version)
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

    /** A folder URL ending in '/': the installed package, or the backend's H5 folder. */
    fun entryUrl(): String {
        val dir = activePackage.get() ?: return loader.baseUrl() + "/h5/"
        return Uri.fromFile(dir).toString().trimEnd('/') + "/"
    }
}
