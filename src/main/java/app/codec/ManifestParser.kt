package app.codec

import org.json.JSONObject

/** Parses the H5 package's manifest.json: its version and build time. */
object ManifestParser {
    class Manifest(val version: String, val buildTime: Long)

    @JvmStatic
    fun parse(text: String): Manifest {
        val json = JSONObject(text)
        val buildTime = if (json.has("build_time")) json.optLong("build_time") else json.optLong("buildTime")
        return Manifest(json.optString("version"), buildTime)
    }
}
