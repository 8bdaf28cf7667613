/*
 * Checks and probes candidate API origins over HTTPS with a stricter copy of the given OkHttp
 * client. URL checks are layered: parseUrlOrNull accepts only https with no credentials or query,
 * parseRootUrl also needs a bare root path, and getAllowedUrl or isHealthy then drop origins whose
 * normalized form is in blockedHosts. isHealthy sends a request to the origin's health path
 * through sendRequest, capped by runWithTimeout, and findHealthyDomain walks a snapshot's api
 * items until one passes. Setting closed makes every later sendRequest fail at once.
 */
package app.domains

import app.bridge.adapters.LiveRoomController
import callbacks.ContinuationCallback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import text.TextWatcherHelper

class DomainPool {
    val clock: () -> Long
    /**
     * Volatile so that a close from another thread is seen by the next sendRequest, which then
     * fails with IOException before creating any call.
     */
    @Volatile
    var closed: Boolean = false
    var lastUpdatedMs: Long = 0L
    val config: DomainPoolConfig
    val requestHandler: LiveRoomController
    val client: OkHttpClient
    val hostPolicy: TextWatcherHelper
    val cacheEntries: LinkedHashMap<String, Any?>
    var domains: List<String>
    @Volatile
    var blockedHosts: Set<String>

    constructor(config: DomainPoolConfig, client: OkHttpClient, nowMs: () -> Long) {
        this.clock = nowMs
        // toList and toMap make new collections, so later changes to the caller's config
        // collections do not reach the pool.
        val sanitisedConfig = DomainPoolConfig(
            config.productCode,
            config.apiKey,
            config.provinceCode,
            config.domains.toList(),
            config.snapshotVerificationKeys.toMap(),
            config.cacheTtlSeconds,
            config.snapshotUrls.toList(),
            config.resourceApiUrls.toList(),
        )
        this.config = sanitisedConfig
        this.requestHandler = LiveRoomController(client)
        // newBuilder keeps the caller's connection pool and dispatcher and changes only the
        // settings below; requestHandler keeps using the unmodified client.
        val builder = client.newBuilder()
        builder.connectTimeout(2L, TimeUnit.SECONDS)
        builder.readTimeout(3L, TimeUnit.SECONDS)
        builder.writeTimeout(3L, TimeUnit.SECONDS)
        // With redirects off, a probe answered by a redirect is not followed to another host, and
        // with retries off each probe is one attempt within the timeouts above.
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        builder.retryOnConnectionFailure(false)
        this.client = builder.build()
        this.hostPolicy = TextWatcherHelper(
            19,
            sanitisedConfig.productCode,
            sanitisedConfig.snapshotVerificationKeys,
            false,
        )
        this.cacheEntries = LinkedHashMap()
        this.domains = emptyList()

        val normalizedBlacklist = mutableListOf<String>()
        for (domain in config.domains) {
            val root = parseRootUrl(domain)
            val normalized = root?.let { it.toString().trimEnd('/') }
            if (normalized != null) {
                normalizedBlacklist.add(normalized)
            }
        }
        this.blockedHosts = normalizedBlacklist.toSet()
    }

    // Cancellation (including an outer timeout) and DomainPoolException propagate; this timeout and
    // any other failure yield null.
    suspend fun <T> runWithTimeout(timeoutMs: Long, block: suspend () -> T): T? {
        return try {
            // A block that itself returns null cannot be told apart from a timeout.
            withTimeoutOrNull(timeoutMs) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: DomainPoolException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    fun getAllowedUrl(raw: String): HttpUrl? {
        val url = parseRootUrl(raw)
        // Uses the same trailing-slash-trimmed form as blockedHosts, so the check does not depend
        // on how the root was written.
        return url?.takeIf { it.toString().trimEnd('/') !in blockedHosts }
    }

    suspend fun sendRequest(request: Request, expectResult: Boolean): Any? {
        // Suspends until ContinuationCallback resumes the continuation; cancelling the coroutine
        // also cancels the OkHttp call.
        return suspendCancellableCoroutine<Any?> { continuation ->
            if (closed) {
                continuation.resumeWith(Result.failure(IOException("Domain pool client closed")))
            } else {
                val call = client.newCall(request)
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(ContinuationCallback(continuation, expectResult))
            }
        }
    }

    suspend fun isHealthy(item: ClientDomainItem): Boolean {
        // Invalid, non-root or blocked origins are rejected without any network traffic.
        val url = parseRootUrl(item.baseUrl) ?: return false
        if (url.toString().trimEnd('/') in blockedHosts) return false

        val builder = url.newBuilder()
        // parseRootUrl guarantees the path is just "/", so replacing it loses nothing.
        builder.encodedPath("/user/healthz")
        val probeUrl = builder.build()
        // Only a result equal to true counts as healthy; a timeout after 2 s, a null or a
        // swallowed exception all give false.
        return runWithTimeout(2000L) {
            sendRequest(Request.Builder().url(probeUrl).build(), false)
        } == true
    }

    fun parseRootUrl(raw: String): HttpUrl? {
        val url = parseUrlOrNull(raw)
        return url?.takeIf { it.encodedPath == "/" && it.query == null }
    }

    fun copy(): DomainPool {
        // Passes the already restricted client, so the new pool applies the same settings to it
        // again and recomputes blockedHosts from the config.
        return DomainPool(config, client, clock)
    }

    fun parseUrlOrNull(raw: String): HttpUrl? {
        val url = try {
            raw.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
        // An unparsable string has already become null, so every failure returns null instead of
        // throwing.
        return url?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() && it.query == null }
    }

    suspend fun findHealthyDomain(snap: DomainSnapshot, s: String?): ClientDomainItem? {
        // sortedByDescending on a Boolean puts matches first and, being stable, keeps snapshot
        // order otherwise; s is compared with the trimmed form, so it matches only when given
        // without a trailing slash.
        val iterator = snap.apiItems().sortedByDescending { parseRootUrl(it.baseUrl)?.toString()?.trimEnd('/') == s }.iterator()
        for (item in iterator) {
            // Probes run one after another, each up to 2 s, so cancellation is checked before each
            // one.
            coroutineContext.ensureActive()
            if (isHealthy(item)) return item
        }
        return null
    }

    /**
     * selectHealthy and resolve delegate unchanged to findHealthyDomain, as parseBaseUrl and
     * resolveEndpoint do to getAllowedUrl.
     */
    suspend fun selectHealthy(snap: DomainSnapshot, activeUrl: String?): ClientDomainItem? = findHealthyDomain(snap, activeUrl)

    /** A bare https origin that is neither the pool's own nor a blocked host. */
    fun parseBaseUrl(raw: String): HttpUrl? = getAllowedUrl(raw)

    suspend fun resolve(snap: DomainSnapshot, activeUrl: String?): ClientDomainItem? = findHealthyDomain(snap, activeUrl)

    fun resolveEndpoint(raw: String): HttpUrl? = getAllowedUrl(raw)

    /** Whether [origin] serves the probe asset within the budget (at most 1 s). */
    suspend fun probeResource(origin: String, budget: app.timing.Budget): Boolean =
        runWithTimeout(budget.remainingMillis()) { FirstReachableHostCoroutine(listOf(origin), requestHandler).run() } != null
}
