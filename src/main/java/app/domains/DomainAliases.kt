package app.domains

import app.bridge.adapters.LiveRoomController
import app.timing.Budget

// The router's files name these classes otherwise; each name points at the one class.
typealias DomainManager = DomainRouter
typealias DomainSnapshot = ClientDomainsResponse
typealias FixedDomainRecord = DomainResolution
typealias ResolvedEndpoint = DomainResolution
typealias PoolRefreshRunner = ManagerJobScope
typealias PoolRefresh = ManagerCallWrapper

/**
 * Kotlin form of the data-class copy the Java class keeps only as copy$default; callers also name
 * the fields endpoints (domains), updatedAtMs (verifiedAt) and endpointState (poolEndpointUpdate).
 */
fun ClientDomainsResponse.copy(
    domains: List<ClientDomainItem> = this.domains,
    verifiedAt: Long = this.verifiedAt,
    poolEndpointUpdate: PoolEndpointState? = this.poolEndpointUpdate,
    endpoints: List<ClientDomainItem> = domains,
    updatedAtMs: Long = verifiedAt,
    endpointState: PoolEndpointState? = poolEndpointUpdate,
): ClientDomainsResponse =
    ClientDomainsResponse(revision, serverTime, endpoints, expiresAt, poolApiOrigin, updatedAtMs, endpointState)

/** The copy of DomainResolution varies only the resource side; ResolveCandidates names it baseUrl/snapshotVersion. */
fun DomainResolution.copy(
    resourceBaseUrl: String? = this.resourceBaseUrl,
    resourcePoolEndpointUpdate: PoolEndpointState? = this.resourcePoolEndpointUpdate,
    baseUrl: String? = resourceBaseUrl,
    snapshotVersion: PoolEndpointState? = resourcePoolEndpointUpdate,
): DomainResolution = DomainResolution(this.baseUrl, source, baseUrl, snapshotVersion)

val ClientDomainsResponse.version: Long get() = revision

fun ClientDomainsResponse.getResourceItems(): List<ClientDomainItem> = resourceDomains()

/** The resource-URL rules of the router, over UrlPathNormalizer. */
object ProductConfig {
    @Suppress("UNCHECKED_CAST")
    val CDN_ORIGINS: List<String> get() = UrlPathNormalizer.DEFAULT_ORIGINS as List<String>

    fun resourcePath(url: String): String? = UrlPathNormalizer.toPathAndQuery(url)
}

/** The pool fetch (DomainSelector) for one domain type within [budget]. */
suspend fun DomainPool.fetchSnapshot(
    type: String,
    budget: Budget,
    endpoints: PoolEndpointState,
    minRevision: Long,
): DomainSnapshot? =
    kotlinx.coroutines.coroutineScope { DomainSelector(type, this@fetchSnapshot, endpoints, budget, this, minRevision).run() }

val DomainPoolConfig.domains: List<String> get() = entryPoints
val DomainPoolConfig.hosts: List<String> get() = resourceApiUrls
val DomainPoolConfig.poolTtlSeconds: Long get() = cacheTtlSeconds

fun ClientDomainsResponse.apiItems(): List<ClientDomainItem> = apiDomains()

val ClientDomainsResponse.endpoints: List<ClientDomainItem> get() = domains

fun ClientDomainsResponse.domains(): List<ClientDomainItem> = domains

fun ClientDomainsResponse.origins(): List<ClientDomainItem> = resourceDomains()

val ClientDomainsResponse.snapshotVersion: PoolEndpointState? get() = poolEndpointUpdate

typealias HostFetcher = DomainPool
typealias PoolHints = PoolEndpointState
typealias DomainCandidate = ClientDomainItem
typealias SeedFetcher = DomainPoolFetchCoroutine
typealias VerifyPool = DomainRefreshCoroutine
internal typealias ScopedServiceRequestCoroutine = ProbeResultCollector
internal typealias TrackedProbeCollector = ProbeResultCollector

/** The domain store's preferences (LiveRoomController kind 5). */
val LiveRoomController.prefs: Any? get() = target

fun LiveRoomController.loadPoolHints(): PoolEndpointState? = loadPoolEndpoints()

fun LiveRoomController.saveDomainPool(response: ClientDomainsResponse, activeOrigin: String) = saveDomains(response, activeOrigin)

/** The first origin of [hosts] that serves the probe asset, or null. */
suspend fun discoverDomains(hosts: List<String>, client: LiveRoomController): String? = FirstReachableHostCoroutine(hosts, client).run()

/** The pool fetch as a block, run where the caller's scope is. */
fun PoolFetch(type: String, pool: DomainPool, budget: Budget, hints: PoolEndpointState, minRevision: Long): suspend () -> DomainSnapshot? =
    { pool.fetchSnapshot(type, budget, hints, minRevision) }

/** The API domain list fetched from one host (a pool entry point or a resource API host). */
suspend fun seedFetcher(pool: DomainPool, host: String): DomainSnapshot? = DomainPoolFetchCoroutine(pool, host, "api", 0L).run()

internal fun HostSnapshotFetcher(pool: DomainPool, host: String) = DomainPoolFetchCoroutine(pool, host, "api", 0L)
