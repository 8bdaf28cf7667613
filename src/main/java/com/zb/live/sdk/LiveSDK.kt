/*
 * Exposes the SDK's static entry points. `initialize` builds a fresh runtime inside `SdkRuntime`,
 * and the open, fragment, recharge, back and close calls act on that runtime. A full initialize
 * first tears down the previous generation: the network monitor, domain router, coroutine jobs,
 * network callback and per-feature jobs. It then restores a persisted session that matches the app
 * and host user, and builds the router, auth, session, packages, RTC, gift, metrics and pay
 * components. Last, it registers the network callback and installs the IM manager. `launch` and
 * the four-argument `createFragment` both check the initialized flag and allow only one active
 * live container.
 */
package com.zb.live.sdk

import app.packages.StoreBackend
import datastore.DispatchLambda as ContextProvider
import datastore.SuspendAction as RouterSuspendAction
import app.packages.PackageLoader
import text.TextWatcherHelper
import app.net.NetworkHolder as NetworkSnapshot
import app.account.AuthManager
import app.account.TokenStore
import app.domains.DomainPoolConfig
import app.domains.DomainRouter
import app.bridge.DomainPoolEnvironments
import app.bridge.ImRoomTask
import app.bridge.ImRuntimeSession
import app.bridge.NetworkStateCallback
import app.bridge.PackageWarmUpCoroutine
import app.bridge.ImSessionStarter as RouterCallback
import app.bridge.DispatchLambda as RouterHandler
import app.bridge.SdkRuntime
import app.bridge.StateUpdateAction
import app.bridge.TabKind
import app.logging.BridgeLogger
import app.metrics.MetricsReporter as EventReporter
import app.connectivity.NetworkValidationGate as NetworkGate
import app.scanner.RequestListener
import app.gift.GiftManager
import app.chatroom.ImManager
import live.rtc.RtcController
import app.live.capture.DisplayMode
import app.live.capture.PageRoute
import app.live.capture.TabBarStyle
import app.live.capture.fetchWalletBalance
import app.codec.LogConfig as RtcLogging
import app.bridge.RtcEventHandler
import androidx.fragment.app.Fragment
import app.pay.PayBridgeContext
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.packages.SdkPackages as PackageStore

object LiveSDK {
    private const val TAG = "LiveSDK"

    @Volatile
    private var initialized: Boolean = false

    /**
     * Holds the config of the last completed full initialize. A repeat call whose config is equal
     * to it by `equals` takes the cheap reuse path instead of rebuilding.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    /**
     * Throws `IllegalStateException` before initialize. Otherwise the fetch is launched on the IO
     * dispatcher in the app scope and this returns at once, so the result reaches the caller only
     * through `callback`.
     */
    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) { "Call LiveSDK.initialize() before getWalletBalance()" }
        SdkRuntime.appScope.launch(Dispatchers.IO) { fetchWalletBalance(callback) }
    }

    /**
     * A blank `appId` or `hostUid` throws `IllegalArgumentException` before any state changes. The
     * `callback` receives (true, null) on both the reuse and the rebuild path. An exception thrown
     * while rebuilding propagates to the caller instead of reaching the callback.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        callback: ((Boolean, Throwable?) -> Unit)? = null,
    ) {
        require(!config.appId.isBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isBlank()) { "LiveConfig.hostUid is required" }
        // Reuse path: only the theme changes, and the existing router has its refresh reset and is
        // rebound. No generation bump or teardown happens. Example: calling initialize twice with
        // the same config, LIGHT then DARK, keeps every component and only switches `liveTheme`.
        if (initialized && installedConfig == config) {
            SdkRuntime.liveTheme = theme
            SdkRuntime.requireDomainRouter().resetRefresh()
            SdkRuntime.bindDomainRouter(SdkRuntime.requireDomainRouter())
            notifyRuntimeReady(callback)
            BridgeLogger.info(TAG, "initialize reused existing runtime")
            return
        }
        // The application context is used for every component below, so the passed Activity or
        // other context is not held by the runtime.
        val appContext: Context = context.applicationContext
        val networkMonitor = SdkRuntime.networkMonitor
        // The monitor is stopped under its own lock, the same lock used when it is restarted near
        // the end. The flag is cleared and its listener and job are cancelled as one step.
        synchronized(networkMonitor) {
            networkMonitor.active = false
            (networkMonitor.listener as RequestListener?)?.cancel()
            (networkMonitor.job as Job?)?.cancel()
        }
        // The new generation number. The runtime-state check below requires it to be strictly
        // larger than the generation recorded there.
        val newGeneration = SdkRuntime.generation.incrementAndGet()
        // Cleared before teardown. A new session is assigned only after auth has been rebuilt
        // further down.
        SdkRuntime.activeSession = null
        // The old router is marked closed and has its refresh reset under its lock before the old
        // runtime scope is cancelled.
        if (SdkRuntime.domainRouter != null) {
            val previousRouter = SdkRuntime.requireDomainRouter()
            synchronized(previousRouter.lock) {
                previousRouter.closed = true
                previousRouter.resetRefresh()
            }
        }
        // Cancel the previous runtime's work before the scope is replaced.
        SdkRuntime.runtimeJob.cancel()
        // The startup job is tracked apart from `runtimeJob`, so it is cancelled and nulled
        // separately.
        SdkRuntime.startupJob?.cancel()
        SdkRuntime.startupJob = null
        // The old callback is detached from `SdkRuntime` first, then unregistered through the
        // context it was registered with. `runCatching` swallows an unregister failure, so that
        // failure cannot abort initialize.
        val previousContext = SdkRuntime.appContext
        val previousNetworkCallback = SdkRuntime.networkCallback
        SdkRuntime.networkCallback = null
        if (previousContext != null && previousNetworkCallback != null) {
            val connectivityManager = previousContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                runCatching {
                    connectivityManager.unregisterNetworkCallback(previousNetworkCallback)
                }
            }
        }
        // All per-runtime fields are swapped under the state lock. The old jobs and IM manager are
        // captured, every field is reset, and each of the six epochs is incremented by one.
        // Example: a `loginEpoch` of 4 becomes 5.
        val runtimeState = SdkRuntime.runtimeState
        var retainedImManager: ImManager? = null
        var loginJob: Job? = null
        var chatJob: Job? = null
        var refreshJob: Job? = null
        var watchJob: Job? = null
        synchronized(runtimeState) {
            // Throws `IllegalArgumentException` when the recorded generation is already equal or
            // higher. Example: a state at 7 with `newGeneration` 7 fails.
            require(newGeneration > runtimeState.generation) { "generation must increase" }
            retainedImManager = runtimeState.imManager
            loginJob = runtimeState.loginJob
            chatJob = runtimeState.chatJob
            refreshJob = runtimeState.refreshJob
            watchJob = runtimeState.watchJob
            runtimeState.generation = newGeneration
            runtimeState.imManager = null
            runtimeState.imReady = false
            runtimeState.pendingUser = null
            runtimeState.authenticatedAt = Long.MIN_VALUE
            runtimeState.loginJob = null
            runtimeState.chatJob = null
            runtimeState.refreshJob = null
            runtimeState.watchJob = null
            runtimeState.paused = false
            runtimeState.loginEpoch += 1L
            runtimeState.chatEpoch += 1L
            runtimeState.refreshEpoch += 1L
            runtimeState.watchEpoch += 1L
            runtimeState.sessionEpoch += 1L
            runtimeState.roomEpoch += 1L
        }
        // The captured jobs are cancelled after the lock is released and after their fields were
        // cleared.
        loginJob?.cancel()
        chatJob?.cancel()
        refreshJob?.cancel()
        watchJob?.cancel()
        val imManager = retainedImManager
        if (imManager != null) {
            // The IM manager outlives the runtime; only its listeners and buffers are reset.
            imManager.channelRef = null
            imManager.chatChannel = null
            imManager.roomChannel = null
            imManager.chatRoomChannel = null
            imManager.listenerVersion.bump()
            imManager.onTokenExpired = null
            imManager.tokenListenerVersion.bump()
        }
        // A new `SupervisorJob` is created, so one failing child coroutine does not cancel its
        // siblings or the scope. The previous job was cancelled above.
        SdkRuntime.runtimeJob = SupervisorJob()
        SdkRuntime.runtimeScope = CoroutineScope(SdkRuntime.runtimeJob)
        // Read again from the shared counter. It equals `newGeneration` unless another initialize
        // incremented it in the meantime; whichever value is read here is the one passed to every
        // component built below.
        val activeGeneration = SdkRuntime.generation.get()
        SdkRuntime.appContext = appContext.applicationContext
        SdkRuntime.liveConfig = config
        SdkRuntime.liveTheme = theme
        // Debug logging for the bridge and IM layers follows `config.debuggable` on each
        // initialize.
        BridgeLogger.debugEnabled = config.debuggable
        ImManager.debugEnabled = config.debuggable
        // A new `TokenStore` is created on every full initialize. `ensureLoaded` must run before
        // its prefs are read below.
        SdkRuntime.tokenStore = TokenStore(appContext.applicationContext)
        val tokenStore = SdkRuntime.requireTokenStore()
        val appId = config.appId
        val hostUid = config.hostUid
        tokenStore.ensureLoaded()
        // Restore a persisted session only when it belongs to the same app and host user.
        if (tokenStore.prefs.getBoolean("auth.recovered_account", false) &&
            tokenStore.prefs.getString("auth.recovered_app_id", null) == appId &&
            tokenStore.prefs.getString("auth.recovered_host_uid", null) == hostUid
        ) {
            // Missing strings become empty, so the `isBlank` checks below treat absent and blank
            // values alike.
            val accessToken = tokenStore.prefs.getString("auth.access_token", null) ?: ""
            val refreshToken = tokenStore.prefs.getString("auth.refresh_token", null) ?: ""
            val agoraAppId = tokenStore.prefs.getString("agora.app_id", null) ?: ""
            val chatAppKey = tokenStore.prefs.getString("agora.chat_app_key", null) ?: ""
            val chatUserId = tokenStore.prefs.getString("agora.chat_user_id", null) ?: ""
            val chatToken = tokenStore.prefs.getString("agora.chat_token", null) ?: ""
            val recoveredUserId = tokenStore.prefs.getString("auth.recovered_user_id", null) ?: ""
            val recoveredUserJson = tokenStore.prefs.getString("auth.recovered_user_json", null) ?: ""
            // Malformed JSON, or an object with no keys, gives false because the parse error is
            // caught and the key count must be positive.
            val hasUserJson = runCatching { JSONObject(recoveredUserJson).length() > 0 }.getOrDefault(false)
            // A session is restored only when it is complete. Both auth tokens and the agora app
            // id must be present. A chat token needs both a chat user id and a chat app key. The
            // recovered user needs an id and non-empty JSON. Example: a stored chat token with a
            // blank chat user id rejects the whole restore and leaves the store unfilled.
            if (!accessToken.isBlank() && !refreshToken.isBlank() && !agoraAppId.isBlank() &&
                (chatToken.isBlank() || !chatUserId.isBlank() && !chatAppKey.isBlank()) &&
                (!recoveredUserId.isBlank() && hasUserJson)
            ) {
                tokenStore.accessToken = accessToken
                tokenStore.refreshToken = refreshToken
                // A missing expiry reads as 0L, and a missing chat-token expiry reads as 0.
                tokenStore.expiresAtMs = tokenStore.prefs.getLong("auth.expires_at_ms", 0L)
                tokenStore.agoraAppId = agoraAppId
                tokenStore.chatAppKey = chatAppKey
                tokenStore.chatUserId = chatUserId
                tokenStore.chatToken = chatToken
                tokenStore.chatTokenExpireAt = tokenStore.prefs.getInt("agora.chat_token_expire_at", 0)
                tokenStore.loginNickname = tokenStore.prefs.getString("auth.login_nickname", null) ?: ""
                tokenStore.recoveredUserId = recoveredUserId
                tokenStore.recoveredUserJson = recoveredUserJson
                // The recovered flag is set only after every field above has been copied.
                tokenStore.recovered = true
            }
        }
        val authTokenStore = SdkRuntime.requireTokenStore()
        // No ConnectivityManager counts as available, and no active network counts as unavailable.
        // Otherwise the network's capabilities must include both INTERNET and VALIDATED. Example:
        // a network with INTERNET but not yet VALIDATED starts the gate closed.
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetwork
        val networkAvailable =
            if (connectivityManager != null) {
                if (activeNetwork != null) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    networkCapabilities != null &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } else {
                    false
                }
            } else {
                true
            }
        SdkRuntime.networkGate = NetworkGate(networkAvailable)
        // Records the active network seen at this moment, which may be null.
        SdkRuntime.networkSnapshot = NetworkSnapshot(
            activeNetwork,
        )
        val routerContext = appContext.applicationContext
        val apiBaseUrl = config.apiBaseUrl
        val testPool = DomainPoolEnvironments.test
        val productionPool = DomainPoolEnvironments.production
        val poolConfig: DomainPoolConfig?
        if (config.debuggable) {
            poolConfig =
                if (testPool.enabled) {
                    DomainPoolConfig("live", testPool.poolId, "", testPool.domains, testPool.headers, 300L, testPool.seedUrls, testPool.backupUrls)
                } else {
                    null
                }
        } else {
            poolConfig =
                if (productionPool.enabled) {
                    DomainPoolConfig("live", productionPool.poolId, "", productionPool.domains, productionPool.headers, 300L, productionPool.seedUrls, productionPool.backupUrls)
                } else {
                    null
                }
            require(poolConfig != null) { "Production domain pool must be enabled" }
        }
        val fixedResourceBaseUrl = config.fixedResourceBaseUrl
        val routerScope = SdkRuntime.runtimeScope
        // The router is given the new runtime scope, so coroutines launched in that scope end when
        // the next full initialize cancels `runtimeJob`.
        SdkRuntime.domainRouter = DomainRouter(
            routerContext!!,
            apiBaseUrl,
            SdkRuntime::awaitHttpNetworkReady,
            ImRoomTask(activeGeneration, connectivityManager, 1) as () -> Boolean,
            routerScope,
            poolConfig,
            fixedResourceBaseUrl,
            config.debuggable,
        )
        val domainRouter = SdkRuntime.requireDomainRouter()
        val authManagerTokenStore = SdkRuntime.requireTokenStore()
        // Must come after the router exists. Each router-backed callback is selected by its
        // integer argument, and the generation and token store are passed so auth-side state
        // updates can be tied to this runtime.
        SdkRuntime.auth = AuthManager(
            config,
            authManagerTokenStore,
            RouterCallback(domainRouter, 3),
            RouterCallback(domainRouter, 4),
            RouterSuspendAction(domainRouter, null, 1),
            RouterCallback(domainRouter, 5),
            StateUpdateAction(0, activeGeneration, config, authTokenStore),
            ImRoomTask(activeGeneration, authTokenStore, 0),
            RouterCallback(domainRouter, 0),
            RouterHandler(1, domainRouter),
            domainRouter::reportFailure,
        )
        // Built only after auth, since the session takes the auth manager and token store of this
        // generation.
        SdkRuntime.activeSession = ImRuntimeSession(
            activeGeneration,
            SdkRuntime.runtimeScope,
            SdkRuntime.requireAuth(),
            SdkRuntime.requireTokenStore(),
        )
        val packagesContext = appContext.applicationContext
        val onPackagesLoaded = RouterCallback(domainRouter, 1)
        val onPackagesFailed = RouterCallback(domainRouter, 2)
        val storeContext: Context = packagesContext.applicationContext
        // One `StoreBackend` is shared by the text helper and the loader. The loader reports
        // loaded and failed outcomes through two router callbacks. The lock, active package and
        // loading flag start empty or false.
        SdkRuntime.packages = PackageStore().apply {
            val backend = StoreBackend(storeContext, 6)
            storeBackend = backend
            val helper = TextWatcherHelper(
                25,
                storeContext,
                backend,
                false,
            )
            watcherHelper = helper
            loader = PackageLoader(onPackagesLoaded, backend, helper, onPackagesFailed)
            lock = Any()
            activePackage = AtomicReference(null)
            loading = AtomicBoolean(false)
        }
        // Engine reuse follows the config. An RTC log sink is attached only for debuggable
        // configs.
        SdkRuntime.rtc = RtcController(appContext.applicationContext).apply {
            engineReuse = config.feedPagerEngineReuse
            if (config.debuggable) logSink = RtcEventHandler(1, null, RtcEventHandler::class.java, "logRtc", "logRtc(Ljava/lang/String;)V", 0, 0, 0)
        }
        RtcLogging.enabled = config.debuggable
        SdkRuntime.gift = GiftManager(appContext.applicationContext)
        SdkRuntime.metrics = EventReporter(appContext.applicationContext, config)
        // The pay bridge gets the application context, plus a provider built from the same
        // context.
        SdkRuntime.system = PayBridgeContext(appContext.applicationContext, ContextProvider(2, appContext))

        // If registration throws, the gate is opened, a warning is logged, and `networkCallback`
        // stays null, so the next initialize has nothing to unregister.
        run {
            val callbackManager = appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (callbackManager != null) {
                // The callback carries the generation that is current when it is registered.
                val recoveryCallback = NetworkStateCallback(SdkRuntime.generation.get())
                runCatching {
                    callbackManager.registerDefaultNetworkCallback(recoveryCallback)
                    SdkRuntime.networkCallback = recoveryCallback
                }.onFailure { throwable ->
                    SdkRuntime.networkGate.open()
                    BridgeLogger.warn("SdkRuntime", "network recovery listener unavailable: ${throwable.message}", null)
                }
            }
        }
        // Restarted under its lock only after the router, auth, session and gate of this
        // generation are in place.
        val activeMonitor = SdkRuntime.networkMonitor
        synchronized(activeMonitor) {
            activeMonitor.active = true
            activeMonitor.restart()
        }
        // Binds the freshly built router, matching the rebind done on the reuse path.
        SdkRuntime.bindDomainRouter(domainRouter)

        // A retained IM manager is reinstalled with false as the last argument. Only a newly
        // constructed one gets true.
        val retained = retainedImManager
        if (retained != null) {
            SdkRuntime.installImManager(activeGeneration, retained, false)
            BridgeLogger.info("SdkRuntime", "IM manager retained for runtime generation=$activeGeneration")
        } else {
            SdkRuntime.installImManager(
                activeGeneration,
                ImManager(appContext.applicationContext.applicationContext),
                true,
            )
        }
        // Package warm-up runs on the IO dispatcher inside `runtimeScope`, so the next full
        // initialize cancels it with `runtimeJob`.
        SdkRuntime.runtimeScope.launch(
            Dispatchers.IO,
            block = PackageWarmUpCoroutine(SdkRuntime.packages, activeGeneration, null) as suspend CoroutineScope.() -> Unit,
        )
        // Recorded last, after every component above is built. The callback below is invoked only
        // after this.
        installedConfig = config
        initialized = true
        notifyRuntimeReady(callback)
    }

    /**
     * Closes the currently active live container.
     */
    @JvmStatic
    fun close() {
        SdkRuntime.closeContainer()
    }

    /**
     * Opens HOME with BOTTOM_TABS, so `launch` adds the navigation-mode extra but no page extra.
     */
    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(
        activity: Activity,
        theme: LiveTheme? = null,
    ) {
        launch(
            activity = activity,
            page = PageRoute.HOME,
            theme = theme,
            navigationMode = TabKind.BOTTOM_TABS,
        )
    }

    /**
     * Opens the wallet recharge page ([PageRoute.RECHARGE]). When the active embedded
     * container accepts the switch it is reused; otherwise the container activity is started.
     */
    @JvmStatic
    fun openRecharge(
        activity: Activity,
        theme: LiveTheme,
    ) {
        // Only a switcher that exists and returns true skips the activity launch. A null switcher
        // or a false result falls through to `launch`, which still requires initialize.
        if (SdkRuntime.pageSwitcher?.invoke("recharge") == true) {
            BridgeLogger.info(TAG, "openRecharge reused active embedded runtime")
            return
        }
        launch(
            activity = activity,
            page = PageRoute.RECHARGE,
            theme = theme,
            navigationMode = TabKind.HEADER_ENTRIES,
        )
    }

    /**
     * Passing null clears the callback. The value is stored without any initialized check.
     */
    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        SdkRuntime.containerCallback = callback
    }

    /**
     * Always returns true.
     */
    @JvmStatic
    fun isAuthReady(): Boolean {
        return true
    }

    /**
     * Returns false before initialize, when no back handler is set, or when the handler itself
     * returns false.
     */
    @JvmStatic
    fun handleBack(): Boolean {
        if (!initialized) {
            return false
        }
        return SdkRuntime.backHandler?.invoke() ?: false
    }

    /**
     * Throws `IllegalStateException` before initialize. An already active container only logs a
     * warning and returns, whereas `createFragment` throws in the same case.
     */
    private fun launch(
        activity: Activity,
        page: PageRoute,
        theme: LiveTheme?,
        navigationMode: TabKind,
    ) {
        check(initialized) { "Call LiveSDK.initialize() before open()" }
        if (SdkRuntime.activeContainer?.get() != null) {
            BridgeLogger.warn(TAG, "open ignored: container already active", null)
            return
        }
        // An explicit theme wins over the runtime theme. LIGHT selects the light activity, and any
        // other theme selects `LiveContainerActivity`.
        val resolvedTheme =
            theme
                ?: SdkRuntime.liveTheme
                ?: error("LiveSDK is not initialized")
        val activityClass =
            if (resolvedTheme == LiveTheme.LIGHT) {
                LiveContainerLightActivity::class.java
            } else {
                LiveContainerActivity::class.java
            }
        // Example: `open()` adds only `extra_theme`. `openRecharge` adds `extra_page` RECHARGE.
        // `openBottomTabs` adds `extra_navigation_mode` BOTTOM_TABS.
        val intent = Intent(activity, activityClass)
        intent.putExtra("extra_theme", resolvedTheme.name)
        // Defaults (home page, header entries) are not passed as extras.
        if (page != PageRoute.HOME) {
            intent.putExtra("extra_page", page.name)
        }
        if (navigationMode != TabKind.HEADER_ENTRIES) {
            intent.putExtra("extra_navigation_mode", navigationMode.name)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns null when there is no callback. Otherwise the callback runs on the caller's thread
     * with (true, null).
     */
    private fun notifyRuntimeReady(callback: ((Boolean, Throwable?) -> Unit)?): Unit? {
        return callback?.invoke(
            true,
            null,
        )
    }

    /**
     * Opens the live container activity on the home page with header entries.
     */
    @JvmStatic
    @JvmOverloads
    fun open(
        activity: Activity,
        theme: LiveTheme? = null,
    ) {
        // Opens HOME with HEADER_ENTRIES, so only the theme extra is added.
        launch(
            activity = activity,
            page = PageRoute.HOME,
            theme = theme,
            navigationMode = TabKind.HEADER_ENTRIES,
        )
    }

    /**
     * Reflects the flag set at the end of a full initialize and is exposed as a static getter for
     * Java.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = initialized

    /** Same as [isInitialized]. */
    @JvmStatic
    fun isFileUploadAvailable(): Boolean = initialized

    /** Alias of [isFileUploadAvailable]. */
    @JvmStatic
    fun isS3Configured(): Boolean = isFileUploadAvailable()

    /** Alias of [isFileUploadAvailable]. */
    @JvmStatic
    fun isR2Configured(): Boolean = isFileUploadAvailable()

    /**
     * Creates a [LiveContainerFragment] using [theme] without opening any activity.
     *
     * Uses [PageRoute.HOME] as the initial page.
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment {
        return createFragment(theme, PageRoute.HOME)
    }

    /**
     * Creates a [LiveContainerFragment] starting at [page].
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(page: PageRoute): Fragment {
        return createFragment(null, page)
    }

    /**
     * Creates a [LiveContainerFragment] using [theme] starting at [page].
     *
     * Uses [TabBarStyle.BOTTOM_TABS] as the default embed mode.
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: PageRoute,
    ): Fragment {
        return createFragment(theme, page, TabBarStyle.BOTTOM_TABS)
    }

    /**
     * Creates a [LiveContainerFragment] with an explicit [TabBarStyle].
     * Uses [PageRoute.HOME] as the initial page.
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(embedMode: TabBarStyle): Fragment {
        return createFragment(null, PageRoute.HOME, embedMode)
    }

    /**
     * Creates a [LiveContainerFragment] using [theme] with an explicit [TabBarStyle].
     * Uses [PageRoute.HOME] as the initial page.
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        embedMode: TabBarStyle,
    ): Fragment {
        return createFragment(theme, PageRoute.HOME, embedMode)
    }

    /**
     * Creates a [LiveContainerFragment] starting at [page] with an explicit [TabBarStyle].
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(
        page: PageRoute,
        embedMode: TabBarStyle,
    ): Fragment {
        return createFragment(null, page, embedMode)
    }

    /**
     * Creates a [LiveContainerFragment] using [theme] starting at [page] with an explicit [TabBarStyle].
     *
     * @throws IllegalStateException if [initialize] has not been called.
     */
    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: PageRoute,
        embedMode: TabBarStyle,
    ): Fragment {
        // Every `createFragment` overload ends in the four-argument version, with AUTOMATIC as the
        // default display mode.
        return createFragment(theme, page, embedMode, DisplayMode.AUTOMATIC)
    }

    /** Creates a [LiveContainerFragment] with explicit theme, embed mode, and secondary-display mode. */
    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: PageRoute,
        embedMode: TabBarStyle,
        secondaryPresentation: DisplayMode,
    ): Fragment {
        // Throws `IllegalStateException` before initialize or while a container is active. An
        // `attachContainer` result of false raises the same error, so the returned fragment is
        // always the attached container.
        check(initialized) { "Call LiveSDK.initialize() before createFragment()" }
        if (SdkRuntime.activeContainer?.get() != null) {
            error("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        // Theme resolution matches `launch`: the explicit argument first, then the runtime theme.
        val resolvedTheme =
            theme
                ?: SdkRuntime.liveTheme
                ?: error("LiveSDK is not initialized")
        val fragment =
            LiveContainerFragment.newInstance(
                resolvedTheme,
                false,
                page,
                embedMode = embedMode,
                secondaryPresentation = secondaryPresentation,
            )
        if (!SdkRuntime.attachContainer(fragment)) {
            error("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        return fragment
    }
}
