package app.domains

import app.timing.Budget

// The router's files name these classes otherwise; each name points at the one class.
typealias DomainManager = DomainRouter
typealias DomainSnapshot = ClientDomainsResponse
typealias FixedDomainRecord = DomainResolution
typealias ResolvedEndpoint = DomainResolution
typealias PoolRefreshRunner = ManagerJobScope
typealias PoolRefresh = ManagerCallWrapper

/** Kotlin form of the data-class copy the Java class keeps only as copy$default. */
fun ClientDomainsResponse.copy(
    domains: List<ClientDomainItem> = this.domains,
    verifiedAt: Long = this.verifiedAt,
    poolEndpointUpdate: PoolEndpointState? = this.poolEndpointUpdate,
): ClientDomainsResponse =
    ClientDomainsResponse(revision, serverTime, domains, expiresAt, poolApiOrigin, verifiedAt, poolEndpointUpdate)

fun DomainResolution.copy(
    baseUrl: String = this.baseUrl,
    resourceBaseUrl: String? = this.resourceBaseUrl,
    resourcePoolEndpointUpdate: PoolEndpointState? = this.resourcePoolEndpointUpdate,
): DomainResolution = DomainResolution(baseUrl, source, resourceBaseUrl, resourcePoolEndpointUpdate)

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
