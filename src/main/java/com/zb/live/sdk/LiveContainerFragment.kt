package com.zb.live.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import app.bridge.SdkRuntime
import app.bridge.TabKind
import app.feed.FeedRoom
import app.feed.RoomFeedController
import app.live.capture.FeedReportListener
import app.bridge.adapters.LiveRoomController
import app.live.capture.DisplayMode
import app.live.capture.LiveContainerEventHandler
import app.live.capture.LiveContainerListener
import app.live.capture.LiveValueCallback
import app.live.capture.LiveWebViewClient
import app.live.capture.PageEntryKind
import app.live.capture.PageNavigator
import app.live.capture.PagePoster
import app.live.capture.PageRoute
import app.live.capture.PickerController
import app.live.capture.FeedEventHandler
import app.live.capture.RoomsAppendedHandler
import app.bridge.BridgeAction
import app.bridge.BridgeBinding
import app.bridge.DeferredAction
import com.zb.live.sdk.feed.LiveFeedPager
import live.player.LivePlayerController
import app.live.capture.PendingEntryStore
import app.live.capture.SecondaryPageRules
import app.live.capture.SnapshotOverlayController
import app.chatroom.ChatRenderTask
import app.live.capture.ExitOnceGuard
import app.live.capture.LoadingDialog
import app.live.capture.SecondaryCallbackInvoker
import app.live.capture.ShowOverlayAction
import app.live.capture.ShowSecondaryDialogLambda
import app.live.capture.SnapshotApplier
import app.live.capture.WindowReadyWaiter
import kotlin.jvm.internal.Ref
import app.live.capture.TabBarStyle
import app.live.capture.buildBridgeConfig
import app.live.capture.copyUriToCache
import app.live.capture.loadManifest
import app.live.capture.startLiveModules
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import app.logging.BridgeLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import live.room.LiveEnterSession
import live.room.LiveMode
import live.room.RoomCoordinator
import org.json.JSONObject
import version.VersionInfo
import widget.ActionClickListener
import widget.PageLoadGuard
import java.io.File
import java.util.Locale

/**
 * The live container: a WebView with [LiveBridge] attached as `NativeBridge`, over the native
 * feed (LiveFeedPager with its RoomFeedController and RoomCoordinator), inside the live surface
 * ([gestureRoot]), with a gift layer and the page-load guard's error view on top. Embedded by a
 * host activity (from [LiveSDK.createFragment]) or by [LiveContainerActivity]. Only one container
 * is active at a time; while its view exists it fills the SdkRuntime slots the bridge reads
 * (page binding, flows, room-entry gate, picker, back and page switching) and clears them after.
 */
class LiveContainerFragment : Fragment() {
    lateinit var bridge: LiveBridge
    lateinit var webView: WebView
    lateinit var containerTheme: LiveTheme
    lateinit var gestureRoot: LiveGestureFrameLayout

    @JvmField var viewsReady = false
    @JvmField var entryLoadGeneration = 0
    @JvmField var h5BaseUrl = ""
    @JvmField var containerPage = PageRoute.HOME
    @JvmField var finishHostOnClose = false
    @JvmField var embedMode = TabBarStyle.BOTTOM_TABS
    @JvmField var navigationMode = TabKind.HEADER_ENTRIES
    @JvmField var secondaryPresentation = DisplayMode.AUTOMATIC
    @JvmField var latestRecommendLoadEvent: Pair<String, Map<String, Any?>>? = null
    /** Whether the page has hidden the feed (live_setFeedVisible false). */
    @JvmField var feedCoversVisible = false
    @JvmField var h5PanelBlocksPager = false
    @JvmField var pageLoadFailed = false
    @JvmField var feedSurfaceVisible = false
    /** The open pick request's answer, (path, error); see [onImagePicked]. */
    @JvmField var pendingPickCallback: ((Nothing?, String?) -> Unit)? = null
    private var pickMimeType = "image/*"
    private var backRequest = 0
    private var backPending = false
    internal var roomCoordinator: RoomCoordinator? = null
    @JvmField var feedController: RoomFeedController? = null
    @JvmField val roomEntryPresentation = PendingEntryStore()
    @JvmField var secondaryWindowTransition: SnapshotOverlayController? = null
    @JvmField var secondaryDialog: LoadingDialog? = null
    private var secondaryReady: ((Boolean) -> Unit)? = null
    private var secondaryExit: ExitOnceGuard? = null
    @JvmField var pageLoadGuard: PageLoadGuard? = null
    @JvmField var originalSurfaceParent: ViewGroup? = null
    @JvmField var originalSurfaceIndex = -1
    @JvmField var originalSurfaceLayoutParams: ViewGroup.LayoutParams? = null
    @JvmField var secondaryPresented = false
    @JvmField var secondaryTransitionInFlight = false
    @JvmField var secondaryEntryPainted = false
    @JvmField var screenCapturePage = ""
    @JvmField var screenCaptureRoomVisible = false
    @JvmField var bridgeConfig: JSONObject? = null
    @JvmField var pagerDragAllowed = true
    @JvmField var pageLevel = PageEntryKind.PRIMARY
    private var errorView: View? = null
    private var giftLayer: FrameLayout? = null
    private var liveModuleEntered = false
    private val loadErrors = CoroutineExceptionHandler { _, e -> BridgeLogger.error(TAG, "container load step failed", e) }
    private var scope: CoroutineScope = MainScope() + loadErrors
    private var pickLauncher: ActivityResultLauncher<String>? = null
    private var permissionLauncher: ActivityResultLauncher<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments ?: Bundle()
        containerTheme = args.getString(EXTRA_THEME)?.let { LiveTheme.valueOf(it) }
            ?: SdkRuntime.liveTheme ?: LiveTheme.LIGHT
        containerPage = args.getString(EXTRA_PAGE)?.let { PageRoute.valueOf(it) } ?: PageRoute.HOME
        navigationMode = args.getString(EXTRA_NAVIGATION_MODE)?.let { TabKind.valueOf(it) } ?: TabKind.HEADER_ENTRIES
        embedMode = args.getString(EXTRA_EMBED_MODE)?.let { TabBarStyle.valueOf(it) } ?: TabBarStyle.BOTTOM_TABS
        secondaryPresentation = args.getString(EXTRA_SECONDARY_PRESENTATION)?.let { DisplayMode.valueOf(it) }
            ?: DisplayMode.AUTOMATIC
        finishHostOnClose = args.getBoolean(EXTRA_FINISH_HOST_ON_CLOSE, false)
        @Suppress("UNCHECKED_CAST")
        pickLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent(), LiveContainerListener(this, 0) as ActivityResultCallback<Uri?>)
        @Suppress("UNCHECKED_CAST")
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(), LiveContainerListener(this, 1) as ActivityResultCallback<Boolean>)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LiveGestureFrameLayout(context)
        gestureRoot = root
        webView = WebView(context).apply {
            id = webViewId(context)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            setBackgroundColor(if (containerTheme == LiveTheme.DARK) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        // The native feed (pager, player, feed controller, room coordinator) lies under the page.
        val pager = LiveFeedPager(context, null)
        val player = LivePlayerController()
        val feed = RoomFeedController(pager, player)
        val loadingChanged = LiveContainerEventHandler(this, 3)
        // The feed's covers leave the page's colour to the page (live_setFeedVisible); they only refresh it.
        feed.coverVisibilityListener = { updateVideoSurfaceOrder() }
        feed.loadingListener = { refreshing -> loadingChanged.invoke(refreshing) }
        // The pager's drags and settles go to the feed controller; the page hears when a drag starts and ends.
        val dragChanged = LiveContainerEventHandler(this, 1)
        feed.pagerDragListener = { dragging -> dragChanged.invoke(dragging) }
        pager.setListener(LiveRoomController(0, feed))
        // A tap on the feed's current room enters it.
        val enterRoom = LiveContainerEventHandler(this, 4)
        feed.previewChangeListener = { room -> enterRoom.invoke(room) }
        val coordinator = RoomCoordinator(feed, player)
        coordinator.onStateChanged = LiveContainerEventHandler(this, 10)
        coordinator.onRoomOpened = LiveContainerEventHandler(this, 11)
        coordinator.onScrollToggle = { allowed -> applyPagerDragAllowed(allowed) }
        feed.containerModeProvider = { coordinator.state }
        // A settle in room mode enters the settled room; appended pages and a failed pool load go to the page.
        val settled = app.bridge.DispatchLambda(3, coordinator)
        feed.nativeSettleListener = { room, index -> settled.invoke(room, index) }
        val appended = RoomsAppendedHandler(feed, this)
        feed.loadMoreListener = { rooms, total, hasMore, page -> appended.invoke(rooms, total, hasMore, page) }
        // The loaded recommend page goes to the page (and is kept for a page that loads later).
        val loaded = FeedEventHandler(feed, this, 0)
        feed.roomsLoadedListener = { rooms, hasMore, page -> loaded.invoke(rooms, hasMore, page) }
        // What the pager asks before it shows a page's video: the centre stream active or preloaded,
        // a neighbour preloaded; in paid preview only a promoted room passes the access guard (as
        // RTC's lock), and a ticketed room passes once RTC holds its video-mask state.
        pager.centerStreamReady = { id: Any? -> LivePlayerController.isRoomActiveOrPreloaded(id as String) }
        pager.neighborVideoReady = { id: Any? -> LivePlayerController.isPreloaded(id as String) }
        pager.appLiveAccessGuardRequired = { feed.isPreviewAllowed() }
        pager.roomLiveAccessState = { id: Any? -> if (feed.promotedRooms[id] == true) true else null }
        pager.ticketVideoMaskState = { id: Any? -> SdkRuntime.requireRtc().sessionState.takeIf { it.roomId == id }?.hidden }
        val poolFailed = LiveContainerEventHandler(this, 2)
        feed.poolChangeListener = { initial -> poolFailed.invoke(initial) }
        // The pager's position while dragging and settling, and its rest, go to the page.
        feed.pagerStateListener = FeedReportListener { page, offset, height, action ->
            bridge.emitEvent("live_feed_pager_state", mapOf("index" to page, "offset" to offset, "height" to height, "action" to action))
        }
        feedController = feed
        roomCoordinator = coordinator
        root.addView(pager, FrameLayout.LayoutParams(-1, -1))
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // Gift animations play over the page; the layer takes no touches.
        giftLayer = FrameLayout(context)
        root.addView(giftLayer, FrameLayout.LayoutParams(-1, -1))
        bridge = LiveBridge(webView)
        webView.addJavascriptInterface(bridge, LiveBridge.JS_INTERFACE_NAME)
        webView.webViewClient = LiveWebViewClient(this)
        val guard = PageLoadGuard(
            versionProvider = { bridge.versionInfo },
            onRetry = { reload() },
            onTimeout = { ready -> LiveContainerEventHandler(this, 15).invoke(ready) },
            onFinish = { failed -> showError(failed) },
        )
        pageLoadGuard = guard
        errorView = buildErrorView(context, guard)
        root.addView(errorView, FrameLayout.LayoutParams(-1, -1))
        ViewCompat.setOnApplyWindowInsetsListener(root, LiveContainerListener(this, 2))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scope = MainScope() + loadErrors
        viewsReady = true
        SdkRuntime.claimFragment(this)
        SdkRuntime.activityRef = java.lang.ref.WeakReference(requireActivity())
        SdkRuntime.backHandler = { dispatchBack() }
        SdkRuntime.pageSwitcher = { page: String -> switchPage(page) }
        installBridgeHooks(view)
        SdkRuntime.attachPage(BridgeBinding { name, data -> bridge.emitEvent(name, data) })
        SdkRuntime.activityRegistry.register(requireActivity(), true)
        runCatching { SdkRuntime.requireSystem().picker = picker }
        giftLayer?.let { layer -> withGifts { it.attach(layer) } }
        reload()
        feedController?.loadRecommend()
    }

    // While the container is not started (the app in background) the room's remote audio and
    // video are held back: RtcController's background gate.
    override fun onStart() {
        super.onStart()
        runCatching { SdkRuntime.requireRtc().setInBackground(false) }
    }

    override fun onStop() {
        runCatching { SdkRuntime.requireRtc().setInBackground(true) }
        super.onStop()
    }

    override fun onDestroyView() {
        viewsReady = false
        withGifts { it.detach() }
        scope.cancel()
        pageLoadGuard?.handler?.removeCallbacksAndMessages(null)
        secondaryDialogDismiss()
        releaseRuntimeSlots()
        webView.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (SdkRuntime.fragmentRef?.get() === this) SdkRuntime.fragmentRef = null
        super.onDestroy()
    }

    /** Clears the SdkRuntime slots this container's view filled, while it still holds them. */
    private fun releaseRuntimeSlots() {
        if (SdkRuntime.fragmentRef?.get() === this) {
            SdkRuntime.backHandler = null
            SdkRuntime.pageSwitcher = null
            SdkRuntime.primaryFlow = null
            SdkRuntime.rtcFlow = null
            SdkRuntime.logoutFlow = null
            SdkRuntime.errorCallback = null
            SdkRuntime.roomFlow = null
            SdkRuntime.hostTabFlow = null
            SdkRuntime.imClient = null
            SdkRuntime.roomEntryGate = null
            SdkRuntime.secondaryFlow = null
            SdkRuntime.closeHandler = null
            SdkRuntime.attachPage(null)
            activity?.let { SdkRuntime.activityRegistry.unregister(it) }
            runCatching {
                val rtc = SdkRuntime.requireRtc()
                if (rtc.onFirstFrame?.fragment === this) {
                    rtc.onFirstFrame = null
                    rtc.onRemoteVideo = null
                    rtc.onJoinFailed = null
                    rtc.onRoomEvent = null
                }
            }
            runCatching { if (SdkRuntime.requireSystem().picker === picker) SdkRuntime.requireSystem().picker = null }
        }
    }

    /**
     * The bridge's hooks into this container (BridgeHost reads them from SdkRuntime): the page's
     * screen-capture page and rendered page are posted to the view queue; panel, gesture lock,
     * feed visibility and host tab requests go to the matching event handlers.
     */
    private fun installBridgeHooks(view: View) {
        SdkRuntime.primaryFlow = PagePoster(view, this, 0)
        SdkRuntime.rtcFlow = PagePoster(view, this, 1)
        SdkRuntime.logoutFlow = LiveContainerEventHandler(this, 6)
        SdkRuntime.errorCallback = LiveContainerEventHandler(this, 7)
        SdkRuntime.roomFlow = LiveContainerEventHandler(this, 0)
        SdkRuntime.hostTabFlow = LiveContainerEventHandler(this, 8)
        SdkRuntime.imClient = roomCoordinator
        // The page's room-entry actions run on the UI thread (DispatchTask opcode 2).
        SdkRuntime.roomEntryGate = FeedEventHandler(requireActivity(), this, 1)
        SdkRuntime.secondaryFlow = BridgeAction(3, requireActivity(), this)
        SdkRuntime.closeHandler = DeferredAction(9, this, feedController)
        // RTC playback events go to the page (rtc_first_frame, rtc_video_resynced, rtc_join_failed).
        runCatching {
            val rtc = SdkRuntime.requireRtc()
            rtc.onFirstFrame = LiveContainerEventHandler(this, 17)
            rtc.onRemoteVideo = LiveContainerEventHandler(this, 18)
            rtc.onJoinFailed = LiveContainerEventHandler(this, 19)
            // The room's first frame has reached its view's surface (on the default channel after
            // RTC's first frame): the pages show it.
            rtc.onRoomEvent = { _: Any?, tag: Any? ->
                if (tag == "surface_frame") feedController?.refreshForRtcFirstFrame(rtc.roomId ?: "")
            }
            // RTC's root view: a layer over the feed, under the page, where a room joined without
            // a feed page's view (live_joinRoom) draws its video.
            val videoLayer = FrameLayout(view.context)
            gestureRoot.addView(videoLayer, gestureRoot.indexOfChild(webView), FrameLayout.LayoutParams(-1, -1))
            DeferredAction(7, rtc, videoLayer).invoke()
        }
    }

    /** Loads the H5 entry again: manifest, entry page, then the bridge config. */
    fun reload() {
        if (!viewsReady) return
        val generation = ++entryLoadGeneration
        val appContext = requireContext().applicationContext
        showError(false)
        scope.launch(Dispatchers.IO) { loadManifest(appContext, generation) }
        scope.launch(Dispatchers.IO) { buildBridgeConfig() }
    }

    /**
     * Main-thread end of [loadManifest]: when still current, sets the version, the base URL and
     * loads the entry page (or its recharge route), then enters the live module. (The decompiled
     * Java body of this step, LoadH5PageContinuation, stays out of the build.)
     */
    fun loadH5Page(generation: Int, versionInfo: VersionInfo, url: String) {
        if (!isAdded || !viewsReady || generation != entryLoadGeneration) return
        bridge.versionInfo = versionInfo
        val trimmed = url.trim()
        // A trailing slash is ensured; asset URLs always get one appended.
        h5BaseUrl = if (trimmed.isEmpty() || trimmed.last() != '/') "$trimmed/" else trimmed
        if (url.contains("android_asset")) h5BaseUrl = "$trimmed/"
        // RECHARGE replaces any fragment of the entry URL with its route.
        webView.loadUrl(
            when (containerPage) {
                PageRoute.HOME -> url
                PageRoute.RECHARGE -> url.substringBefore('#', url) + "#/recharge?host=1"
            },
        )
        enterLiveModuleIfNeeded(versionInfo)
    }

    fun enterLiveModuleIfNeeded(versionInfo: VersionInfo) {
        if (liveModuleEntered) return
        liveModuleEntered = true
        SdkRuntime.mainScope.launch(Dispatchers.IO) { startLiveModules(versionInfo) }
    }

    /** Keeps the config and hands it to the page (again on every finished load). */
    fun applyBridgeConfig(config: JSONObject) {
        bridgeConfig = config
        if (viewsReady) injectSession()
    }

    fun injectSession() {
        val config = bridgeConfig ?: return
        webView.evaluateJavascript(
            "window.__LIVE_BRIDGE_CONFIG__=$config;window.dispatchEvent(new CustomEvent('livebridgeconfig',{detail:window.__LIVE_BRIDGE_CONFIG__}));",
            null,
        )
    }

    fun injectTheme() {
        val theme = containerTheme.name.lowercase(Locale.ROOT)
        webView.evaluateJavascript("document.documentElement.setAttribute('data-theme','$theme');", null)
    }

    fun injectHostStandaloneGuard() {
        webView.evaluateJavascript("window.__LIVE_HOST_STANDALONE__=${finishHostOnClose};", null)
    }

    /** Sends the system bar and cutout insets, in dp, as the `system_insets` event. */
    fun emitSystemInsets() {
        val insets = ViewCompat.getRootWindowInsets(gestureRoot)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val density = resources.displayMetrics.density
        bridge.emitEvent(
            "system_insets",
            mapOf(
                "top" to ((insets?.top ?: 0) / density), "bottom" to ((insets?.bottom ?: 0) / density),
                "left" to ((insets?.left ?: 0) / density), "right" to ((insets?.right ?: 0) / density),
            ),
        )
    }

    @JvmOverloads
    fun updateScreenCaptureState(page: String = screenCapturePage, inRoom: Boolean = screenCaptureRoomVisible) {
        screenCapturePage = page
        screenCaptureRoomVisible = inRoom
        feedSurfaceVisible = !inRoom && page.isEmpty()
    }

    /** The page name in the URL's fragment (`#/room?x` gives `room`), or null without one. */
    fun screenCapturePageFromUrl(url: String?): String? {
        if (url == null || !url.contains('#')) return null
        return url.substringAfter('#').substringBefore('?').trim('/')
    }

    fun onSecondaryPageRendered(page: String, painted: Boolean) {
        secondaryEntryPainted = painted
        // The presented page has painted: the dialog's snapshot cover comes off.
        if (painted && secondaryPresented) secondaryWindowTransition?.reveal(webView)
        notifyHostPageLevel(PageNavigator.resolveEntryKind(containerPage, page, painted, secondaryPresented))
    }

    @JvmOverloads
    fun notifyHostPageLevel(level: PageEntryKind = pageLevel) {
        pageLevel = level
        SdkRuntime.containerCallback?.onPageLevelChanged(level)
    }

    fun isInRoomMode(): Boolean = roomCoordinator?.state == LiveMode.ROOM

    /**
     * The page lies over the feed and RTC's video layer: it is clear so that the feed's covers and
     * video show under it, and takes the theme colour only while the page has hidden the feed
     * (live_setFeedVisible false).
     */
    fun updateVideoSurfaceOrder() {
        webView.setBackgroundColor(if (feedCoversVisible) webViewBackground() else 0)
    }

    fun emitFeedPagerDrag(dragging: Boolean) {
        bridge.emitEvent("live_feed_pager_drag", mapOf("dragging" to dragging))
    }

    fun applyPagerDragAllowed(allowed: Boolean) {
        pagerDragAllowed = allowed
        applyPagerGestureBlock("drag_allowed")
    }

    /** The pager takes gestures only while dragging is allowed and no panel or error blocks it. */
    fun applyPagerGestureBlock(reason: String) {
        gestureRoot.blocked = !pagerDragAllowed || h5PanelBlocksPager || pageLoadFailed
        gestureRoot.blockReason = reason
    }

    fun swipePagerTo(direction: String) {
        val tab = if (direction == "previous") LiveTabDirection.PREVIOUS else LiveTabDirection.NEXT
        SdkRuntime.containerCallback?.onHostTabSwitchRequested(tab)
    }

    fun applyNativePagerLayerOrder(mode: LiveMode) {
        feedCoversVisible = mode != LiveMode.ROOM && feedCoversVisible
        updateVideoSurfaceOrder()
    }

    @JvmOverloads
    fun cancelPendingRoomEntry(entryId: String, reason: String = "cancelled") {
        val entry = roomEntryPresentation.take(entryId) ?: return
        bridge.emitEvent("live_room_entry_cancelled", mapOf("entryId" to entry.entryId, "message" to reason))
        updateScreenCaptureState()
    }

    /** Routes the host may show itself are refused here; the others go to the page. */
    fun openHostSecondaryRoute(route: String): Any? {
        val page = PageNavigator.normalizePage(route)
        if (!SecondaryPageRules.isPageAllowed(page, false)) return false
        webView.evaluateJavascript("location.hash='#/$page';", null)
        return true
    }

    fun ensureMediaPermissionThenPick() {
        val permission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            "android.permission.READ_MEDIA_IMAGES"
        } else {
            "android.permission.READ_EXTERNAL_STORAGE"
        }
        if (requireContext().checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pickLauncher?.launch(pickMimeType)
        } else {
            permissionLauncher?.launch(permission)
        }
    }

    /** The page's file picker (PayBridgeContext.picker) while this container's view exists. */
    private val picker = PickerController { mimeType, onResult ->
        pendingPickCallback?.let { answer(it, null, null) }
        pickMimeType = mimeType?.takeIf { it.contains('/') } ?: "image/*"
        pendingPickCallback = { path: String?, error: String? -> onResult.invoke(path, error) }
        ensureMediaPermissionThenPick()
    }

    fun syncRoomVideoLayerForCurrentStream() = updateVideoSurfaceOrder()

    fun ensureRoomVideoLayer() = updateVideoSurfaceOrder()

    fun updateNativeFeedSurface(visible: Boolean) {
        feedSurfaceVisible = visible
        updateVideoSurfaceOrder()
    }

    fun syncHostVisibility() {
        gestureRoot.visibility = if (isHidden) View.INVISIBLE else View.VISIBLE
    }

    fun recoverSurfaceAfterWindowMove() {
        gestureRoot.requestLayout()
        ViewCompat.requestApplyInsets(gestureRoot)
    }

    fun moveSurfaceToOriginalParent(surface: View, parent: ViewGroup) {
        (surface.parent as? ViewGroup)?.removeView(surface)
        val index = if (originalSurfaceIndex in 0..parent.childCount) originalSurfaceIndex else parent.childCount
        parent.addView(surface, index, originalSurfaceLayoutParams ?: FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Ends the presentation at once: a pending preparation answers false, the surface goes back to
     * its parent (while the container's views live) and the dialog goes. With [notify] the host
     * hears willExitSecondary and didExitSecondary.
     */
    fun restoreSurfaceToFragment(notify: Boolean) {
        if (secondaryTransitionInFlight) completeSecondaryPreparation(false)
        if (notify) notifySecondaryLifecycle(SecondaryCallbackInvoker.WILL_EXIT_CLOSE)
        val parent = originalSurfaceParent
        if (viewsReady && parent != null && gestureRoot.parent !== parent) ChatRenderTask(this, gestureRoot, parent, 2).invoke()
        closeSecondaryDialog(notify)
    }

    fun notifySecondaryLifecycle(event: (LiveContainerCallback) -> Any?) {
        SdkRuntime.containerCallback?.let(event)
    }

    /**
     * Presents [page] full screen: a snapshot of the window covers a transparent dialog, the
     * dialog shows, the surface moves into it under the cover (ShowSecondaryDialogLambda,
     * SecondaryPresentLambda), and [ready] gets the outcome. Back in the dialog, its dismissal or
     * the container's removal leaves the presentation, once (ExitOnceGuard).
     */
    fun prepareSecondaryPresentation(page: String, ready: (Boolean) -> Unit) {
        val parent = gestureRoot.parent as? ViewGroup
        val window = activity?.window
        if (secondaryTransitionInFlight || !viewsReady || parent == null || window == null) {
            ready(false)
            return
        }
        if (secondaryPresented) {
            ready(true)
            return
        }
        // An embedded container presents the page in place: no dialog, the surface stays.
        if (secondaryPresentation == DisplayMode.EMBEDDED) return ready(true)
        secondaryTransitionInFlight = true
        secondaryReady = ready
        screenCapturePage = page
        notifySecondaryLifecycle(SecondaryCallbackInvoker.WILL_ENTER)
        val exit = ExitOnceGuard(Ref.BooleanRef(), { exitSecondaryUnderCover() }, Ref.BooleanRef(), { restoreSurfaceToFragment(true) })
        secondaryExit = exit
        val frame = FrameLayout(requireContext())
        val dialog = LoadingDialog(requireContext()) { exit.invoke(true) }
        dialog.setContentView(frame)
        dialog.setOnDismissListener { exit.invoke(false) }
        val cover = SnapshotOverlayController(frame, dialog.window)
        secondaryWindowTransition = cover
        val show = ShowSecondaryDialogLambda(this, gestureRoot, parent, dialog, cover, frame, page, 0)
        WindowReadyWaiter.INSTANCE.invoke(window, SnapshotApplier(cover, cover.generation, show))
    }

    /** The preparation's outcome goes to the page's ready callback, once. */
    fun completeSecondaryPreparation(presented: Boolean) {
        secondaryTransitionInFlight = false
        val ready = secondaryReady ?: return
        secondaryReady = null
        ready(presented)
    }

    /**
     * Leaves the presentation under the dialog's snapshot cover: the surface goes back to its
     * parent, and the dialog goes once the page has drawn there (ShowOverlayAction).
     */
    private fun exitSecondaryUnderCover() {
        val cover = secondaryWindowTransition
        val parent = originalSurfaceParent
        // Before the surface has moved (or without the views) there is nothing to cover.
        if (cover == null || parent == null || !viewsReady || secondaryTransitionInFlight) return restoreSurfaceToFragment(true)
        notifySecondaryLifecycle(SecondaryCallbackInvoker.WILL_EXIT)
        val moveBack = ChatRenderTask(this, gestureRoot, parent, 2)
        // The cover's timeout task (GiftDeferredTask) keeps its action as a kotlin.jvm.internal.Lambda.
        val closed = @JvmSerializableLambda { closeSecondaryDialog(true) }
        cover.swapContent(true, ShowOverlayAction(moveBack, parent, webView, cover, cover.generation + 1, closed))
    }

    /** The cover stops and the dialog goes; with [notify] the host hears didExitSecondary. */
    private fun closeSecondaryDialog(notify: Boolean) {
        // The presentation's later exits (its dialog's dismissal among them) are ignored.
        secondaryExit?.handled?.element = true
        secondaryExit = null
        secondaryWindowTransition?.closed = true
        secondaryWindowTransition = null
        originalSurfaceParent = null
        val dialog = secondaryDialog
        secondaryDialog = null
        dialog?.dismiss()
        secondaryPresented = false
        if (notify) notifySecondaryLifecycle(SecondaryCallbackInvoker.DID_EXIT)
    }

    /** The container goes: the presentation ends now, also one already leaving under its cover. */
    private fun secondaryDialogDismiss() {
        secondaryExit?.invoke(false)
        if (secondaryDialog != null) closeSecondaryDialog(true)
    }

    fun openRoomPage(room: FeedRoom, session: LiveEnterSession) {
        webView.evaluateJavascript("location.hash='#/room?roomId=${room.roomId}';", null)
        reinjectRoomPayload(room, session)
    }

    fun reinjectRoomPayload(room: FeedRoom, session: LiveEnterSession) {
        bridge.emitEvent("live_room_payload", mapOf("roomId" to room.roomId, "session" to session.toPayload()))
    }

    /**
     * The page's back first: its answer arrives in [onBackScriptResult]; a page that does not
     * answer within [BACK_ANSWER_MS] (not loaded, or hung) counts as not handling it, so the
     * container closes. Always handled here.
     */
    fun dispatchBack(): Boolean {
        if (!viewsReady) return false
        val request = ++backRequest
        backPending = true
        webView.postDelayed({ if (backPending && backRequest == request) onBackScriptResult(this, null) }, BACK_ANSWER_MS)
        webView.evaluateJavascript(
            "(function(){try{return !!(window.LiveBridge&&window.LiveBridge.onBack&&window.LiveBridge.onBack());}catch(e){return false;}})()",
            scriptCallback(0),
        )
        return true
    }

    /** Navigates the page to [page] (e.g. "recharge"); false when the container can't. */
    fun switchPage(page: String): Boolean {
        if (!viewsReady || finishHostOnClose) return false
        webView.evaluateJavascript("location.hash='#/$page';", scriptCallback(1))
        return true
    }

    /** Ends the container: the host is asked to close; an own activity is finished. */
    fun closeContainer() {
        SdkRuntime.containerCallback?.onRequestClose()
        if (finishHostOnClose) activity?.finish()
    }

    /** Copies a picked content URI into the cache folder and returns the file's path. */
    fun copyUriToCache(uri: Uri): String? {
        val context = requireContext()
        val target = File(context.cacheDir, "picked_${System.currentTimeMillis()}")
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        } ?: return null
        return target.absolutePath
    }

    private fun showError(failed: Boolean) {
        pageLoadFailed = failed
        errorView?.visibility = if (failed) View.VISIBLE else View.GONE
        errorView?.findViewWithTag<Button>(RETRY_TAG)?.isEnabled = true
        if (viewsReady) applyPagerGestureBlock("page_load_error")
    }

    private fun buildErrorView(context: Context, guard: PageLoadGuard): View {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setBackgroundColor(webViewBackground())
            isClickable = true
        }
        val message = TextView(context).apply { text = "页面加载失败" }
        val version = Button(context).apply { text = "复制版本信息" }
        version.setOnClickListener(ActionClickListener(version, guard, 0))
        val retry = Button(context).apply { text = "重试"; tag = RETRY_TAG }
        retry.setOnClickListener(ActionClickListener(retry, guard, 1))
        panel.addView(message)
        panel.addView(version)
        panel.addView(retry)
        return panel
    }

    @Suppress("UNCHECKED_CAST")
    private fun scriptCallback(kind: Int) = LiveValueCallback(this, kind) as ValueCallback<String>

    /** Runs [action] on the gift manager's thread; nothing before the SDK is initialized. */
    private fun withGifts(action: (app.gift.GiftManager) -> Unit) {
        val gifts = runCatching { SdkRuntime.requireGift() }.getOrNull() ?: return
        gifts.handler.post { action(gifts) }
    }

    private fun webViewBackground(): Int =
        if (containerTheme == LiveTheme.DARK) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()

    companion object {
        const val EXTRA_THEME = "extra_theme"
        const val EXTRA_PAGE = "extra_page"
        const val EXTRA_NAVIGATION_MODE = "extra_navigation_mode"
        const val EXTRA_EMBED_MODE = "extra_embed_mode"
        const val EXTRA_SECONDARY_PRESENTATION = "extra_secondary_presentation"
        const val EXTRA_FINISH_HOST_ON_CLOSE = "finish_host_on_close"
        private const val RETRY_TAG = "live_retry"
        private const val TAG = "LiveContainerFragment"
        /** How long the page may take to answer a back press. */
        const val BACK_ANSWER_MS = 500L

        /** The WebView's id: the app's `live_webview` resource id when it has one. */
        @JvmStatic
        fun webViewId(context: Context): Int {
            val id = context.resources.getIdentifier("live_webview", "id", context.packageName)
            return if (id != 0) id else View.generateViewId()
        }

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            theme: LiveTheme?,
            finishHostOnClose: Boolean,
            page: PageRoute,
            navigationMode: TabKind = TabKind.HEADER_ENTRIES,
            embedMode: TabBarStyle = TabBarStyle.BOTTOM_TABS,
            secondaryPresentation: DisplayMode = DisplayMode.AUTOMATIC,
        ): LiveContainerFragment = app.live.capture.LiveContainerFactory.create(
            null, theme, finishHostOnClose, page, navigationMode, embedMode, secondaryPresentation, 0,
        )

        /** The answer of a pick: (path, error) as PickerController describes it. */
        @Suppress("UNCHECKED_CAST")
        private fun answer(callback: (Nothing?, String?) -> Unit, path: String?, error: String?) =
            (callback as (String?, String?) -> Unit).invoke(path, error)

        /** A picked file is copied into the cache; its path (or "copy failed") answers the pick. */
        @JvmStatic
        fun onImagePicked(fragment: LiveContainerFragment, uri: Uri?) {
            val callback = fragment.pendingPickCallback ?: return
            fragment.pendingPickCallback = null
            if (uri == null) {
                answer(callback, null, null)
                return
            }
            fragment.scope.launch(Dispatchers.IO) {
                fragment.copyUriToCache(uri) { path -> answer(callback, path, if (path == null) "copy failed" else null) }
            }
        }

        @JvmStatic
        fun onPermissionResult(fragment: LiveContainerFragment, granted: Boolean) {
            if (granted) {
                fragment.pickLauncher?.launch(fragment.pickMimeType)
            } else {
                val callback = fragment.pendingPickCallback ?: return
                fragment.pendingPickCallback = null
                answer(callback, null, "permission_denied")
            }
        }

        /** Sends the keyboard height (dp) to the page; the insets pass on unchanged. */
        @JvmStatic
        fun handleKeyboardInsets(fragment: LiveContainerFragment, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            if (fragment.viewsReady) {
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val density = view.resources.displayMetrics.density
                fragment.bridge.emitEvent("keyboard_insets", mapOf("height" to ime / density, "visible" to (ime > 0)))
            }
            return insets
        }

        /** The page did not handle back: the container closes. */
        @JvmStatic
        fun onBackScriptResult(fragment: LiveContainerFragment, result: String?) {
            // Only the first answer (or the timeout) of a back request counts.
            if (!fragment.backPending) return
            fragment.backPending = false
            if (result != "true" && fragment.viewsReady) fragment.closeContainer()
        }

        @JvmStatic
        fun onPageScriptResult(fragment: LiveContainerFragment, result: String?) {
            if (fragment.viewsReady) fragment.webView.post { fragment.emitSystemInsets() }
        }

        @JvmStatic
        fun refreshAfterPost(fragment: LiveContainerFragment) {
            if (fragment.viewsReady) fragment.updateVideoSurfaceOrder()
        }

        @JvmStatic
        fun relayoutAfterPost(fragment: LiveContainerFragment) {
            if (fragment.viewsReady) fragment.gestureRoot.requestLayout()
        }

        @JvmStatic
        fun syncAfterPost(fragment: LiveContainerFragment) {
            if (fragment.viewsReady) fragment.syncHostVisibility()
        }

        /** A secondary preparation still in flight for [page] is given up. */
        @JvmStatic
        fun dismissSecondaryIfStillPending(generation: Int, fragment: LiveContainerFragment, page: String) {
            if (fragment.secondaryTransitionInFlight && fragment.screenCapturePage == page) {
                fragment.completeSecondaryPreparation(false)
                fragment.restoreSurfaceToFragment(true)
            }
        }
    }
}
