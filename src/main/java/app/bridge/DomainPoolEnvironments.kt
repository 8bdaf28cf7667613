package app.bridge

import com.zb.live.sdk.LiveConfig
import java.io.File
import java.util.Properties

/**
 * The test and production domain pools, read from the settings file live_sdk_domain_pools.properties
 * that ships with the SDK; the system property live.sdk.domainPools names a file to read instead,
 * and [override] replaces them in process (both for pointing the SDK at another backend).
 */
object DomainPoolEnvironments {
    /** One pool: [poolId] is its API key, [domains] its entry points, [headers] its verification keys. */
    class Pool(
        val enabled: Boolean,
        val poolId: String,
        val domains: List<String>,
        val headers: Map<String, String>,
        val seedUrls: List<String>,
        val backupUrls: List<String>,
    )

    const val SETTINGS_FILE = "live_sdk_domain_pools.properties"
    const val SETTINGS_PROPERTY = "live.sdk.domainPools"

    @Volatile
    private var overridden: Properties? = null

    val test: Pool get() = pool(settings(), "test")

    val production: Pool get() = pool(settings(), "production")

    /** The test environment's fixed API and resource bases (debuggable configs); LiveConfig's constants by default. */
    val testApiBaseUrl: String get() = settings().getProperty("test.apiBaseUrl")?.trim() ?: LiveConfig.TEST_API_BASE_URL

    val testResourceBaseUrl: String get() = settings().getProperty("test.resourceBaseUrl")?.trim() ?: LiveConfig.TEST_RESOURCE_BASE_URL

    /** Uses [settings] (same keys as the shipped file) from now on; null goes back to the file. */
    @JvmStatic
    fun override(settings: Properties?) {
        overridden = settings
    }

    private fun settings(): Properties {
        overridden?.let { return it }
        val properties = Properties()
        val path = System.getProperty(SETTINGS_PROPERTY)
        if (!path.isNullOrBlank()) {
            File(path).inputStream().use { properties.load(it) }
        } else {
            val stream = DomainPoolEnvironments::class.java.classLoader?.getResourceAsStream(SETTINGS_FILE)
                ?: error("$SETTINGS_FILE is missing from the SDK")
            stream.use { properties.load(it) }
        }
        return properties
    }

    private fun pool(settings: Properties, name: String): Pool {
        fun list(key: String) =
            settings.getProperty("$name.$key").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        val keyPrefix = "$name.verificationKey."
        val keys = settings.stringPropertyNames().filter { it.startsWith(keyPrefix) }
            .associate { it.removePrefix(keyPrefix) to settings.getProperty(it).trim() }
        return Pool(
            settings.getProperty("$name.enabled").orEmpty().trim().toBoolean(),
            settings.getProperty("$name.apiKey").orEmpty().trim(),
            list("entryPoints"),
            keys,
            list("snapshotUrls"),
            list("resourceApiUrls"),
        )
    }
}
