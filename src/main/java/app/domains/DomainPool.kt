package app.domains

import app.bridge.adapters.LiveRoomController
import callbacks.ContinuationCallback
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import text.TextWatcherHelper

/**
 * Holds its own copy of the config, a client rebuilt from the one passed in, and the normalized
 * hosts that probes and URL checks reject.
 */
class DomainPool {
    val clock: () -> Long
    @Volatile
    var closed: Boolean = false
    var lastUpdatedMs: Long = 0L
    val config: DomainPoolConfig
    val requestHandler: LiveRoomController
    val client: u7.w_2
    val hostPolicy: TextWatcherHelper
    val cacheEntries: LinkedHashMap<String, Any?>
    var domains: List<String>
    @Volatile
    var blockedHosts: Set<String>

    constructor(config: DomainPoolConfig, client: u7.w_2, nowMs: () -> Long) {
        this.clock = nowMs
        // The lists and map are copied, so later changes to the caller's config do not reach this
        // pool.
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
        val builder = client.a()
        builder.b(2L)
        builder.c(3L)
        builder.a(3L)
        builder.h = false
        builder.i = false
        builder.f = false
        this.client = u7.w_2(builder)
        this.hostPolicy = TextWatcherHelper(
            19,
            sanitisedConfig.productCode,
            sanitisedConfig.snapshotVerificationKeys,
            false,
        )
        this.cacheEntries = LinkedHashMap()
        this.domains = emptyList()

        // Hosts are normalized the same way getAllowedUrl and isHealthy normalize them, so set
        // lookups match. Entries that fail parseRootUrl are dropped silently.
        val normalizedBlacklist = mutableListOf<String>()
        for (domain in config.domains) {
            val root = parseRootUrl(domain)
            val normalized = root?.let { k7.e_2.I(it.h, '/') }
            if (normalized != null) {
                normalizedBlacklist.add(normalized)
            }
        }
        this.blockedHosts = normalizedBlacklist.toSet()
    }

    // Cancellation (including timeouts) and DomainPoolException propagate; any other failure yields null.
    suspend fun runWithTimeout(timeoutMs: Long, block: suspend () -> Any?): Any? {
        // Catch order matters: CancellationException and DomainPoolException must be caught before
        // Exception, or they would be swallowed as null.
        return try {
            withTimeout(timeoutMs) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: DomainPoolException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    fun getAllowedUrl(raw: String): u7.q_2? {
        val url = parseRootUrl(raw)
        return url?.takeIf { k7.e_2.I(it.h, '/') !in blockedHosts }
    }

    suspend fun sendRequest(request: r4.q_2, cancellable: Boolean): Any? {
        return suspendCancellableCoroutine<Any?> { continuation ->
            if (closed) {
                continuation.resumeWith(Result.failure(IOException("Domain pool client closed")))
            } else {
                val call = y7.i_2(client, request)
                // The cancellation handler is registered before the call starts, so cancelling the
                // coroutine can reach an in-flight call.
                continuation.invokeOnCancellation(CallCancellation(call, 0))
                call.e(ContinuationCallback(continuation, cancellable))
            }
        }
    }

    suspend fun isHealthy(item: ClientDomainItem): Boolean {
        // A baseUrl that is not a bare root URL, or whose host is blocked, is rejected without any
        // request.
        val url = parseRootUrl(item.baseUrl) ?: return false
        if (k7.e_2.I(url.h, '/') in blockedHosts) return false

        val builder = url.f()
        builder.d("/user/healthz")
        val probeUrl = builder.b()
        // Only an exact true counts as healthy; a null from a swallowed failure reads as false.
        return runWithTimeout(2000L) {
            client.execute(probeUrl)
        } == true
    }

    fun parseRootUrl(raw: String): u7.q_2? {
        val url = parseUrlOrNull(raw)
        return url?.takeIf { it.b() == "/" && it.g() == null }
    }

    /**
     * Only config, client and clock carry over; closed, domains, cacheEntries and lastUpdatedMs
     * start fresh.
     */
    fun copy(): DomainPool {
        return DomainPool(config, client, clock)
    }

    fun parseUrlOrNull(raw: String): u7.q_2? {
        val url = try {
            val builder = u7.p_2()
            builder.f(null, raw)
            builder.b()
        } catch (e: IllegalArgumentException) {
            null
        }
        return url?.takeIf { it.i && it.b.length == 0 && it.c.length == 0 && it.g == null }
    }

    suspend fun findHealthyDomain(snap: DomainSnapshot, s: String): ClientDomainItem? {
        // Probes run one at a time and stop at the first healthy match. ensureActive lets
        // cancellation end the loop between probes.
        val iterator = O6.k.A(snap.apiItems(), HostMatcher(0, s)).iterator()
        for (item in iterator) {
            coroutineContext.ensureActive()
            if (isHealthy(item)) return item
        }
        return null
    }
}
