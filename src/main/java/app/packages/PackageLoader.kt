package app.packages

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the H5 package from the backend: GET {api}/h5/manifest.json gives
 * {version, files:[names]}; each file comes from {api}/h5/{version}/{name}. [awaitRoute] (the
 * router's flush: starts or joins discovery) runs first while no route is known, as for the other
 * requests, and again after a failed download before the error is rethrown.
 */
class PackageLoader(
    private val apiBaseUrl: Function0<*>,
    val backend: StoreBackend,
    val helper: Any?,
    private val awaitRoute: Function0<*>,
) {
    fun baseUrl(): String = apiBaseUrl.invoke().toString().trimEnd('/')

    /** Downloads and installs the backend's package when its version differs; returns that version. */
    fun update(client: OkHttpClient): String? {
        if (baseUrl().isEmpty()) awaitRoute.invoke()
        try {
            val base = baseUrl()
            val manifestBytes = get(client, "$base/h5/manifest.json")
            val manifest = JSONObject(String(manifestBytes))
            val version = manifest.getString("version")
            if (version == backend.currentVersion() && backend.packageDir(version).isDirectory) return null
            val names = manifest.getJSONArray("files")
            val files = LinkedHashMap<String, ByteArray>()
            files["manifest.json"] = manifestBytes
            for (i in 0 until names.length()) {
                val name = names.getString(i)
                files[name] = get(client, "$base/h5/$version/$name")
            }
            backend.install(version, files)
            return version
        } catch (e: java.io.IOException) {
            awaitRoute.invoke()
            throw e
        }
    }

    private fun get(client: OkHttpClient, url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }
}
