/*
 * Keeps the app's current API base URL and resource base URL, taken either from a remote domain
 * pool or from a fixed URL given at construction. Discovery first probes the verified domain
 * snapshot saved in the preferences-backed store. Only when none of those answers does it fetch a
 * fresh pool snapshot, save its endpoint update and verify one API domain in a background job.
 * Each chosen route goes through activateRoute under `lock`, which bumps routeSequence, publishes
 * a new RouteSnapshot, persists the choice and starts a resource-origin probe; the probe's result
 * is kept only if no newer activation happened. A generation counter ties each discovery to when
 * it began: invalidate() increments it, and checkGeneration turns stale work into a
 * CancellationException.
 */
package app.domains

import android.content.Context
import android.content.SharedPreferences
import app.bridge.adapters.LiveRoomController
import app.logging.BridgeLogger
import app.scanner.RouteSnapshot
import app.timing.Budget
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null config gives fixed mode: poolClient stays null, activeRoute starts on fixedBaseUrl, and
 * discover returns at once.
 */
class DomainRouter(
    context: Context,
    private val fixedBaseUrl: String,
    private val apiClient: () -> Unit,
    @JvmField val enabledCheck: () -> Boolean,
    @JvmField val parentContext: CoroutineScope?,
    config: DomainPoolConfig?,
    private val fixedDomain: String?,
    private val allowProtocolRelative: Boolean,
) {
    @JvmField val store: LiveRoomController

    @JvmField val poolClient: DomainPool?

    init {
        // Only the application context is passed on, so the long-lived store does not hold a
        // shorter-lived Activity or Service context.
        val appContext = context.applicationContext
        // Pool config fingerprint scopes the domain cache.
        val fingerprint =
            config?.let { cfg ->
                val input =
                    listOf(
                        "verified-business-and-pool-origins-v2",
                        cfg.productCode,
                        cfg.provinceCode,
                        cfg.apiKey,
                        cfg.entryPoints.joinToString(),
                        "",
                        cfg.snapshotVerificationKeys
                            .toSortedMap()
                            .entries
                            .joinToString {
                                "${it.key}:${it.value}"
                            },
                        cfg.cacheTtlSeconds.toString(),
                        cfg.snapshotUrls.joinToString(),
                    )
                // Fields are joined with NUL separators so their boundaries stay distinct, for
                // example "ab","c" and "a","bc" hash differently. The verification keys are sorted
                // first, so map order cannot change the hash. Any change to these config values
                // gives a new SHA-256 hex fingerprint.
                input.joinToString("\u0000").encodeUtf8().sha256().hex()
            } ?: DEBUG_FINGERPRINT
        // A null config uses the constant debug fingerprint, so every fixed-mode router gets the
        // same store scope.
        store = LiveRoomController(appContext, fingerprint)
        // The pool gets its own OkHttpClient and a wall-clock source.
        poolClient = config?.let { DomainPool(it, OkHttpClient()) { System.currentTimeMillis() } }
    }

    private val memoryStore = LiveRoomController(OkHttpClient())

    /**
     * Wall-clock time, used to stamp verifiedAt on snapshots before they are persisted.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * nanoTime is monotonic, so differences between its readings are not affected by wall-clock
     * changes.
     */
    internal val bootstrapProvider: () -> Long = { System.nanoTime() }

    /**
     * Held for a whole discoverInBackground call, so discoveries started that way run one at a
     * time; other files reach it as probeLock.
     */
    private val mutex = Mutex()

    /**
     * Guards route swaps, routeSequence and the refresh, discovery and route job fields.
     * activateRoute and the resource probe's final write both run inside it.
     */
    @JvmField val lock = Any()

    /**
     * Without a parent scope, jobs run in a new IO scope that has no parent Job, so nothing
     * outside this router cancels them.
     */
    private val scopeContext: CoroutineScope = parentContext ?: CoroutineScope(Dispatchers.IO)

    /**
     * Each discovery captures this value when it starts. invalidate() increments it, so any later
     * checkGeneration with the old value throws.
     */
    @JvmField val generation = AtomicLong(0L)

    // Volatile so reads from non-lock paths are visible.
    @Volatile
    internal var activeGeneration: Long = -1L

    // All route swaps must update this under this gate and advance routeSequence first.
    @Volatile
    @JvmField var activeRoute: RouteSnapshot =
        RouteSnapshot(
            0L,
            0L,
            if (poolClient == null) {
                parseBaseUrl(fixedBaseUrl)?.toString()?.trimEnd('/') ?: error("Invalid fixed API domain")
            } else {
                ""
            },
        )

    private var lastResourceCheck: Long = -1L

    /**
     * Keys are normalized origins without a trailing slash. refreshWithinBudget drops any stored
     * or fetched domain whose origin is a key.
     */
    internal val excludedDomains = mutableMapOf<String?, Long>()

    @Volatile
    @JvmField var resourceBaseUrl: String = fixedDomain ?: DEFAULT_RESOURCE_BASE_URL

    internal var lastPoolFetch: Long? = null

    private var lastAttemptTime: Long = 0L

    private var lastError: IOException? = null

    /**
     * Exposed as activeJob; invalidate() and resetRefresh() cancel it.
     */
    private var refreshJob: Job? = null

    /**
     * Verification job of the latest pool activation, kept until its route is live; the next
     * activation or a pool reset cancels it.
     */
    private var discoveryJob: Job? = null

    /**
     * Resource probe of the most recent activation; awaitResourceRoute joins it.
     */
    private var routeJob: Job? = null

    /**
     * Also set through `closed`. While true, checkGeneration throws for every generation and
     * resource probes discard their result.
     */
    @Volatile
    @JvmField var invalidated: Boolean = false

    /**
     * Incremented on every activation and pool reset, so a resource probe can tell whether its
     * activation is still the latest.
     */
    private var routeSequence: Long = 0L

    private var cachedTimestamp: Long? = null

    /**
     * Tries the cached pool domains within a quarter of the budget, then falls back to a pool fetch.
     */
    suspend fun refreshWithinBudget(
        generation: Long,
        budget: Budget,
    ): Boolean {
        // Pool mode only: in fixed mode poolClient is null and this `!!` throws.
        val pool = poolClient!!
        // Only a snapshot that was verified before (verifiedAt > 0) is probed directly, and
        // excluded origins are removed from it. With no such snapshot, candidates is null and the
        // method goes straight to a pool fetch.
        val stored = store.loadDomains()
        val candidates =
            stored
                ?.takeIf { it.verifiedAt > 0L }
                ?.let { snapshot ->
                    snapshot.copy(
                        domains =
                            snapshot.domains.filter { item ->
                                !excludedDomains.containsKey(parseBaseUrl(item.baseUrl)?.toString()?.trimEnd('/'))
                            },
                    )
                }
        val verified =
            if (candidates == null) {
                null
            } else {
                // The probe gets at most 2000 ms: with 6000 ms left it gets 1500, with 10000 ms
                // left it gets 2000. A timeout yields null, as if no domain answered.
                withTimeoutOrNull(min(2000L, budget.remainingMillis() / 4)) {
                    // The last persisted active base URL is passed along, trimmed; a blank value
                    // is passed as null.
                    pool.selectHealthy(
                        candidates,
                        store.target
                            .getString(ACTIVE_BASE_URL_KEY, null)
                            ?.trimEnd('/')
                            ?.takeIf(String::isNotBlank),
                    )
                }
            }
        // enabledCheck is checked here and again just before activation; either false result
        // returns false without touching the route.
        if (verified != null && enabledCheck()) {
            val baseUrl = parseBaseUrl(verified.baseUrl)!!.toString().trimEnd('/')
            // The full stored snapshot is persisted, not the filtered candidates, so excluded
            // domains stay in the saved list. verifiedAt is re-stamped to now.
            val resolution = DomainResolution(baseUrl, stored?.copy(verifiedAt = clock()), null, null)
            if (!enabledCheck()) return false
            synchronized(lock) {
                activateRoute(resolution, generation)
            }
            return true
        }
        // The fetch gets what is left after reserving the probe slice again: with 6000 ms left it
        // gets 6000 - 1500 = 4500 ms.
        val remaining = budget.remainingMillis()
        val fetched =
            fetchPoolSnapshot(
                stored?.version ?: 0L,
                budget.limitedTo(remaining - min(2000L, remaining / 4)),
            ) ?: return false
        if (!enabledCheck()) return false
        // The pool's endpoint update is saved before the domain list is checked, so it is kept
        // even when the list is empty.
        applyPoolUpdate(fetched, generation)
        if (fetched.apiDomains().isEmpty()) {
            // With no API domains, the active route is cleared instead of keeping one the pool no
            // longer lists.
            resetPool(fetched, generation)
            return false
        }
        val filtered =
            fetched.copy(
                domains =
                    fetched.domains.filter { item ->
                        !excludedDomains.containsKey(parseBaseUrl(item.baseUrl)?.toString()?.trimEnd('/'))
                    },
            )
        // true makes verifyAndActivate re-check enabledCheck inside the lock before activating.
        return verifyAndActivate(filtered, generation, true)
    }

    /**
     * Unlike refreshWithinBudget, this probes the stored snapshot with no timeout and no exclusion
     * filter, and fetches the pool within a fixed 8000 ms budget. It reports failure with
     * IOException, and a changed generation ends it with CancellationException.
     */
    @Throws(IOException::class)
    suspend fun discover(generation: Long) {
        // Fixed mode: the fixed domain is the route from construction on; there is no pool to discover.
        if (poolClient == null) return
        val pool = poolClient!!
        val stored = store.loadDomains()
        if (stored != null && stored.verifiedAt > 0L) {
            val activeBaseUrl =
                store.target
                    .getString(ACTIVE_BASE_URL_KEY, null)
                    ?.trimEnd('/')
                    ?.takeIf(String::isNotBlank)
            val verified = pool.selectHealthy(stored, activeBaseUrl)
            if (verified != null) {
                val baseUrl = parseBaseUrl(verified.baseUrl)!!.toString().trimEnd('/')
                val resolution = DomainResolution(baseUrl, stored.copy(verifiedAt = clock()), null, null)
                synchronized(lock) {
                    activateRoute(resolution, generation)
                }
                return
            }
        }
        val fetched =
            fetchPoolSnapshot(stored?.version ?: 0L, Budget(8000L))
                ?: throw IOException("Domain discovery failed: no usable pool response")
        applyPoolUpdate(fetched, generation)
        if (fetched.apiDomains().isEmpty()) {
            resetPool(fetched, generation)
            throw IOException("Domain pool returned no business API domains")
        }
        // false skips the enabledCheck gate, so discovery activates even when the check returns
        // false.
        if (!verifyAndActivate(fetched, generation, false)) {
            throw IOException("Domain discovery failed: no healthy business API domain")
        }
    }

    private fun applyPoolUpdate(
        snapshot: DomainSnapshot,
        generation: Long,
    ) {
        // The generation is checked inside the lock, so a stale discovery cannot overwrite
        // endpoints saved by a newer one.
        synchronized(lock) {
            checkGeneration(generation)
            snapshot.poolEndpointUpdate?.let(::savePoolEndpoints)
        }
    }

    private fun parseBaseUrl(raw: String): HttpUrl? {
        poolClient?.let { return it.parseBaseUrl(raw) }
        var normalized = raw.trim().trimEnd('/')
        if (normalized.isBlank()) {
            normalized = ""
        } else if (!normalized.startsWith("https://", true) && !normalized.startsWith("http://", true)) {
            normalized = "https://$normalized"
        }
        val url = normalized.toHttpUrlOrNull()
        // Only a bare https origin counts as a base URL.
        if (url != null &&
            url.isHttps &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.encodedPath == "/" &&
            url.query == null &&
            url.fragment == null
        ) {
            return url
        }
        return null
    }

    /**
     * The exception is the same type coroutines use for cancellation, so a stale discovery ends as
     * cancelled rather than as failed.
     */
    private fun checkGeneration(expected: Long) {
        if (invalidated || expected != generation.get()) {
            throw CancellationException("Domain discovery invalidated")
        }
    }

    private fun resetPool(
        serverData: DomainSnapshot,
        generation: Long,
    ) {
        synchronized(lock) {
            checkGeneration(generation)
            discoveryJob?.cancel()
            discoveryJob = null
            // The snapshot is saved as verified without its endpoint update, which applyPoolUpdate
            // has already stored.
            val stamped = serverData.copy(verifiedAt = clock(), poolEndpointUpdate = null)
            store.target.edit().putString(DOMAIN_HISTORY_KEY, stamped.toJson().toString()).apply()
            store.target.edit().putString(ACTIVE_BASE_URL_KEY, null).apply()
            // A blank base URL with a fresh sequence means no route; any resource probe still
            // running sees the new sequence and drops its result.
            activeRoute = RouteSnapshot(++routeSequence, generation, "")
            activeGeneration = -1L
        }
    }

    suspend fun discoverInBackground() {
        // The generation is read only after the mutex is acquired, so a discovery that waited
        // behind another one uses the value current at that time.
        withContext(Dispatchers.IO) {
            mutex.withLock {
                discover(generation.get())
            }
        }
    }

    private suspend fun fetchPoolSnapshot(
        version: Long,
        budget: Budget,
    ): DomainSnapshot? {
        val pool = poolClient!!
        // Starts from the saved pool endpoints, or a default PoolEndpointState when none are
        // saved. A null result makes discover throw and refreshWithinBudget return false.
        val endpoints = store.loadPoolEndpoints() ?: PoolEndpointState()
        return coroutineScope {
            pool.fetchSnapshot("api", budget, endpoints, version)
        }
    }

    fun invalidate() {
        synchronized(lock) {
            // Does not clear activeRoute; it only makes work started under older generations fail
            // at its next checkGeneration.
            generation.incrementAndGet()
            refreshJob?.cancel()
            refreshJob = null
            discoveryJob?.cancel()
            discoveryJob = null
            routeJob?.cancel()
            routeJob = null
        }
    }

    /**
     * Callers hold `lock`. The order matters: generation check, cancel the previous verification
     * job, bump the sequence, then publish, so a reader never sees a new route paired with an old
     * sequence.
     */
    private fun activateRoute(
        resolution: DomainResolution,
        generation: Long,
    ) {
        checkGeneration(generation)
        discoveryJob?.cancel()
        discoveryJob = null
        val baseUrl = resolution.baseUrl
        routeSequence++
        val snapshotAtActivation = routeSequence

        activeRoute = RouteSnapshot(snapshotAtActivation, generation, baseUrl)
        val source = resolution.source
        // Pool activations persist the full snapshot together with the base URL; fixed mode, or a
        // resolution without a source, saves only the base URL.
        if (poolClient != null && source != null) {
            // Strip pool-update sidecar before persisting snapshot.
            store.saveDomains(source.copy(poolEndpointUpdate = null), resolution.baseUrl)
        } else {
            store.target.edit().putString(ACTIVE_BASE_URL_KEY, baseUrl?.trimEnd('/')).apply()
        }

        lastError = null // 成功后清除错误状态
        activeGeneration = generation
        BridgeLogger.info("DomainRouter", "active api base=$baseUrl")
        if (fixedDomain != null) return
        // Resource route is only probed when no fixed resource domain is configured.
        routeJob?.cancel()
        // Started lazily and saved in routeJob before it starts, so awaitResourceRoute can always
        // find the probe of this activation.
        val job =
            scopeContext.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                val resolved = resolveResourceRoute(resolution, poolClient, 8000L)
                val resourceUrl = resolved.resourceBaseUrl ?: return@launch
                synchronized(lock) {
                    // Keeps the result only if this activation is still the latest. If activation
                    // 4's probe finishes after activation 5, routeSequence is 5, not 4, and
                    // nothing is written.
                    if (!invalidated &&
                        this@DomainRouter.generation.get() == generation &&
                        routeSequence == snapshotAtActivation
                    ) {
                        resourceBaseUrl = resourceUrl
                        store.target.edit().putString(ACTIVE_RESOURCE_BASE_URL_KEY, resourceUrl).apply()
                    }
                }
            }
        routeJob = job
        job.start()
    }

    fun resolveResourceUrl(raw: String): String {
        val base = resourceBaseUrl
        val allowAbsolute = allowProtocolRelative
        var url = raw.trim()
        // Only when protocol-relative references are allowed do absolute and "//" URLs pass
        // through unchanged, with "//" getting https.
        if (allowAbsolute) {
            if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
                return url
            }
            if (url.startsWith("//")) {
                url = "https:$url"
                return url
            }
        }
        var normalizedBase = base.trim().trimEnd('/')
        if (normalizedBase.isBlank()) {
            normalizedBase = ""
        } else if (!normalizedBase.startsWith("https://", true) && !normalizedBase.startsWith("http://", true)) {
            normalizedBase = "https://$normalizedBase"
        }
        // A blank base falls back to the default resource origin.
        val origin = (if (normalizedBase.isBlank()) DEFAULT_RESOURCE_BASE_URL else normalizedBase).trimEnd('/')
        if (!url.isBlank() && !origin.isBlank()) {
            // The text before the first ':' is taken as the scheme; "img/a.png" has no colon and
            // gives "".
            val scheme = url.substringBefore(':', "").lowercase()
            // data, blob, file, content and android.resource references are returned unchanged.
            if (scheme !in setOf("data", "blob", "file", "content", "android.resource")) {
                val absolute = if (url.startsWith("//")) "https:$url" else url
                val isAvatar =
                    runCatching {
                        val host = URI(absolute).host
                        host != null && host.equals("api.dicebear.com", ignoreCase = true)
                    }.getOrDefault(false)
                // URLs on this one avatar host keep their own host; only a protocol-relative form
                // gets https added.
                if (isAvatar) {
                    if (url.startsWith("//")) {
                        url = "https:$url"
                    }
                } else {
                    if (url.startsWith("//")) {
                        // An absolute or protocol-relative URL is mapped through
                        // ProductConfig.resourcePath and its result is appended to the origin. A
                        // null result returns the URL unchanged; in the "//" case that is the raw
                        // form, without https added.
                        url = ProductConfig.resourcePath("https:$url") ?: return url
                    } else if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                        if (!url.startsWith('/')) {
                            url = "/$url"
                        }
                    } else {
                        url = ProductConfig.resourcePath(url) ?: return url
                    }
                    url = origin + url
                }
            }
        }
        return url
    }

    /**
     * Older versions are ignored and an equal version overwrites: with 7 saved, version 6 is
     * dropped and version 7 is written. With nothing saved, the current version counts as 0.
     */
    private fun savePoolEndpoints(state: PoolEndpointState) {
        val incomingVersion = state.snapshotVersion
        val currentVersion = store.loadPoolEndpoints()?.snapshotVersion ?: 0L
        if (incomingVersion < currentVersion) return
        store.target
            .edit()
            .putString(
                POOL_ENDPOINTS_KEY,
                JSONObject()
                    .put(EndpointOriginsKey, JSONArray(state.origins))
                    .put(EndpointSnapshotVersionKey, state.snapshotVersion)
                    .toString(),
            ).apply()
    }

    /**
     * The probe runs in a job that stays alive after reporting, waiting on routeReady until the
     * caller has activated the route, and is then stored as discoveryJob. Returns false when no
     * domain is healthy, the generation is stale, or the gate check fails.
     */
    private suspend fun verifyAndActivate(
        snapshot: DomainSnapshot,
        generation: Long,
        treatNoneAsFailure: Boolean,
    ): Boolean {
        val result = CompletableDeferred<DomainSnapshot?>()
        val routeReady = CompletableDeferred<Long>()
        val job =
            scopeContext.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                // A stale generation throws here and cancels the job; the completion handler then
                // completes result with null, so the caller returns false.
                checkGeneration(generation)
                val healthy =
                    try {
                        poolClient?.selectHealthy(snapshot, null)
                    } catch (e: IOException) {
                        // A failed probe counts as no healthy domain.
                        null
                    }
                // Saved as verified, so the next start probes this route before fetching the pool again.
                result.complete(healthy?.let { snapshot.copy(domains = listOf(it) + snapshot.getResourceItems(), verifiedAt = clock()) })
                routeReady.await()
            }
        // complete has no effect if the result is already set, so this only covers a job that
        // ended before reporting. Clearing discoveryJob is skipped if a newer job has taken its
        // place.
        job.invokeOnCompletion {
            result.complete(null)
            synchronized(lock) {
                if (discoveryJob === job) discoveryJob = null
            }
        }
        job.start()
        try {
            val source = result.await() ?: return false
            // The snapshot built above holds exactly one API domain, the healthy one, next to the
            // resource items.
            val selected = source.apiDomains().single()
            val baseUrl = parseBaseUrl(selected.baseUrl)!!.toString().trimEnd('/')
            val resolution = DomainResolution(baseUrl, source, null, null)
            // If the caller was cancelled while waiting, it stops here before taking the lock.
            coroutineContext.ensureActive()
            synchronized(lock) {
                if (treatNoneAsFailure && !enabledCheck()) return false
                // discoveryJob is assigned after activateRoute, because activateRoute cancels the
                // current discoveryJob and would otherwise cancel this job.
                activateRoute(resolution, generation)
                discoveryJob = job
                routeReady.complete(activeRoute.generation)
            }
            return true
        } finally {
            // Covers the early returns, exceptions and caller cancellation: if the route was never
            // marked ready, the waiting job is cancelled rather than left waiting.
            if (!routeReady.isCompleted) {
                job.cancel()
            }
        }
    }

    /**
     * Probes resource origins; keeps the current resource route when none is healthy.
     */
    private suspend fun resolveResourceRoute(
        candidate: DomainResolution,
        pool: DomainPool?,
        timeoutMs: Long,
    ): DomainResolution {
        val budget = Budget(timeoutMs)
        // The saved URL is skipped when it is the stale origin or one of the CDN origins, which
        // are tried at the end anyway.
        val savedResourceUrl =
            store.target
                .getString(ACTIVE_RESOURCE_BASE_URL_KEY, null)
                ?.trimEnd('/')
                ?.takeIf(String::isNotBlank)
                ?.takeUnless { parsed ->
                    parsed == STALE_RESOURCE_BASE_URL || parsed in ProductConfig.CDN_ORIGINS
                }
        // Probe order: the snapshot's resource items, then the saved resource origin, then the CDN
        // origins.
        val order =
            candidate.source?.getResourceItems().orEmpty().map(ClientDomainItem::baseUrl) +
                listOfNotNull(savedResourceUrl) +
                ProductConfig.CDN_ORIGINS
        // The whole loop runs within one timeout, and each probe gets the same shrinking budget.
        // The first origin that passes wins; with no pool, no probe ever passes.
        val verified =
            withTimeoutOrNull(budget.remainingMillis()) {
                for (origin in order) {
                    if (pool?.probeResource(origin, budget) == true) {
                        return@withTimeoutOrNull candidate.copy(resourceBaseUrl = origin)
                    }
                }
                null
            }
        val resolved = verified ?: candidate
        if (resolved.resourceBaseUrl == null) {
            BridgeLogger.warn("DomainRouter", "no healthy resource domain; retaining current resource route", null)
        }
        return resolved
    }

    // Names the other files of the router use for the members above.
    var closed: Boolean
        get() = invalidated
        set(value) {
            // Setting this sets invalidated: from then on checkGeneration throws for every
            // generation.
            invalidated = value
        }
    val shuttingDown: Boolean get() = invalidated
    val stateLock: Any get() = lock
    val probeLock: Mutex get() = mutex
    val domainPool: DomainPool? get() = poolClient
    val fixedApiDomain: String get() = fixedBaseUrl
    val onRefresh: (() -> Unit)? get() = apiClient
    internal var activeJob: Job?
        get() = refreshJob
        set(value) {
            refreshJob = value
        }
    /**
     * The discovery shared by concurrent flushQueuedMessages callers; while it is set, new callers
     * join it instead of starting another.
     */
    internal var inFlightJob: Job? = null
    internal val defaultClient: LiveRoomController get() = memoryStore

    /** The background verification of activation [sequence] is over: it no longer holds discoveryJob. */
    internal fun finishVerification(sequence: Long) {
        // Leaves discoveryJob alone when a newer activation has happened: a verification of
        // sequence 3 finishing after activation 4 clears nothing.
        if (routeSequence == sequence) discoveryJob = null
    }

    // Generation the failover throttle (lastPoolFetch, excludedDomains) was last reset for.
    internal var throttleGeneration: Long = -1L

    /**
     * store.target is read as SharedPreferences; any other type throws ClassCastException here.
     */
    private fun Any.getString(key: String, default: String?): String? = (this as SharedPreferences).getString(key, default)

    private fun Any.edit(): SharedPreferences.Editor = (this as SharedPreferences).edit()

    /**
     * These internal names forward to the private methods above, for the router's other files.
     */
    internal fun prepareRun(generation: Long) = checkGeneration(generation)

    internal fun parseDomainUrl(raw: String): HttpUrl? = parseBaseUrl(raw)

    internal fun applyDomain(resolution: DomainResolution, generation: Long) = activateRoute(resolution, generation)

    internal suspend fun refreshDomains(generation: Long) = discover(generation)

    internal suspend fun executeRequest(generation: Long, budget: Budget): Boolean = refreshWithinBudget(generation, budget)

    /** Re-runs discovery for the current generation (fixed mode: re-activates the fixed domain). */
    suspend fun refresh() {
        // The generation is read once, so both objects built here get the same value.
        val generation = generation.get()
        ManagerJobScope(this, { FixedDomainSetter(this, generation).invoke() }, generation).invoke()
    }

    /** Drops a scheduled or running refresh; its HTTP call is cancelled with it. */
    fun resetRefresh() {
        synchronized(lock) {
            refreshJob?.cancel()
            refreshJob = null
        }
    }

    /**
     * Makes sure an API route exists before queued requests go out: starts or joins one discovery,
     * then waits for the resource probe of the route's activation (auth calls use the resource base).
     */
    suspend fun flushQueuedMessages() {
        // With a route already active, only the resource probe is awaited.
        if (activeRoute.baseUrl.isNotBlank()) return awaitResourceRoute()
        // The completion handler registered on the job below is given this deferred, and the
        // caller waits on it.
        val done = CompletableDeferred<Any?>()
        val job =
            synchronized(lock) {
                // Under a supervisor, so a failed discovery reaches the callers through `done`
                // instead of cancelling the router's scope.
                inFlightJob ?: CoroutineScope(scopeContext.coroutineContext + SupervisorJob(scopeContext.coroutineContext[Job]))
                    .async(start = CoroutineStart.LAZY) { discoverInBackground() }
                    .also { inFlightJob = it }
            }
        // The handler is registered before the lazy job starts, so it is in place before the job
        // can run.
        job.invokeOnCompletion(CallbackDispatcher(done, this, job, 0))
        job.start()
        done.await()
        awaitResourceRoute()
    }

    /**
     * Returns when no probe is running, or when the probe just joined is still the current one.
     */
    private suspend fun awaitResourceRoute() {
        // A newer activation cancels the probe and starts its own: that one is awaited as well.
        var job = synchronized(lock) { routeJob }
        while (job != null) {
            job.join()
            job = synchronized(lock) { routeJob }.takeIf { it !== job }
        }
    }

    /** After a request failed on [snapshot]'s route: true when a new healthy route is now active. */
    suspend fun withSendTimeout(
        timeoutMs: Long,
        snapshot: RouteSnapshot,
    ): Boolean = TimedProbe(timeoutMs, this, snapshot).invoke()

    /**
     * Reports a request that failed on a pool domain (timeout or unreachable) to the pool's report
     * endpoint, at most once per domain while its entry is kept and with at most 3 entries kept.
     */
    fun reportFailure(
        snapshot: RouteSnapshot,
        error: IOException,
        elapsedMs: Long,
    ) {
        // Only failures from the current generation are reported, and only while enabled and a
        // parent scope exists; without a parent scope nothing is reported.
        if (invalidated || snapshot.generation != generation.get() || !enabledCheck()) return
        val scope = parentContext ?: return
        val response = store.loadDomains() ?: return
        val pool = poolClient ?: return
        if (pool.closed) return
        // Timeouts report "timeout"; unknown host, refused connection, no route and TLS failures
        // report "unreachable"; other IOExceptions are not reported.
        val reason =
            when {
                error is SocketTimeoutException -> "timeout"
                error is UnknownHostException || error is ConnectException || error is NoRouteToHostException -> "unreachable"
                error is SSLException -> "unreachable"
                else -> return
            }
        // The failed domain is matched by comparing its normalized root URL with the snapshot's
        // origin.
        val failed =
            response.domains.firstOrNull { item ->
                pool.parseRootUrl(item.baseUrl)?.toString()?.trimEnd('/') == snapshot.originUrl()
            } ?: return
        val apiUrl = response.poolApiOrigin?.let(pool::parseRootUrl) ?: return
        val reportBaseUrl = failed.reportBaseUrl ?: return
        synchronized(pool.cacheEntries) {
            val now = pool.clock()
            // An entry is kept for the pool's cache TTL.
            pool.cacheEntries.entries.removeAll { (it.value as Long) + pool.config.cacheTtlSeconds * 1000L <= now }
            if (pool.cacheEntries.containsKey(reportBaseUrl) || pool.cacheEntries.size >= 3) return
            pool.cacheEntries[reportBaseUrl] = now
        }
        // The report runs in the parent scope and is limited to 2000 ms, so the caller does not
        // wait for it.
        scope.launch {
            pool.runWithTimeout(2000L) { LatencyReporter(pool, reportBaseUrl, reason, elapsedMs, apiUrl).run() }
        }
    }

    /**
     * Preference keys and JSON field names for the state saved through store.target.
     */
    private companion object {
        const val ACTIVE_BASE_URL_KEY = "client.active_base_url"
        const val ACTIVE_RESOURCE_BASE_URL_KEY = "client.active_resource_base_url"
        const val DOMAIN_HISTORY_KEY = "client.domains_json"
        const val POOL_ENDPOINTS_KEY = "client.pool_endpoints"
        const val EndpointOriginsKey = "origins"
        const val EndpointSnapshotVersionKey = "snapshot_version"
        const val DEBUG_FINGERPRINT = "debug-fixed"
        const val DEFAULT_RESOURCE_BASE_URL = "https://resources.example"
        const val STALE_RESOURCE_BASE_URL = "https://legacy-resources.example"
    }
}
