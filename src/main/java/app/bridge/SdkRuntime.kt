/*
 * Coordinates one live-streaming runtime: a generation counter, a locked session map
 * (ImSessionMap) and an IM manager that becomes the generation's owner. Every background launch
 * follows one pattern: reserve a version under the map's lock, create a lazy coroutine, attach it
 * only if that version is still current, then cancel the job it replaced. The work moves from
 * connecting an IM manager, to resolving the account and saving its token, to logging in, and
 * separately from a room request ticket through credential commits to the room join. Work tagged
 * with an old generation is dropped. A coroutine mutex serialises account connects and room joins.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.live.capture.LiveContainerEventHandler
import app.live.capture.PagePoster
import app.live.capture.RoomEntryGate
import live.room.RoomCoordinator
import app.account.AuthManager
import app.account.TokenStore
import app.chatroom.ConnectionStatus
import app.chatroom.ImCredentials
import app.chatroom.ImManager
import app.chatroom.RoomState
import app.connectivity.NetworkValidationGate
import app.connectivity.ValidationState
import app.live.view.LiveBridgePlugin as LiveViewFactory
import app.domains.DomainRouter
import app.events.EventRouting
import app.gift.GiftManager as ImHandlerHost
import app.logging.SdkLog
import app.metrics.MetricsReporter
import app.net.NetworkPackage
import app.packages.SdkPackages
import app.pay.PayBridgeContext
import app.net.NetworkHolder
import app.util.SequenceCounter
import com.zb.live.sdk.CustomerServiceActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.torlano.TorlanoCallActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.rtc.RtcController

object SdkRuntime {
    /**
     * Session of the current generation; launchSession, startRecovery and refreshCurrent act only
     * when its generation matches the one they were given.
     */
    @JvmField
    @Volatile var activeSession: RuntimeSession? = null
    var pendingHook: Function<*>? = null
    val noValue: Any? = null
    var pendingJob: Job? = null

    lateinit var tokenStore: TokenStore
    @Volatile var domainRouter: DomainRouter? = null
    lateinit var auth: AuthManager
    lateinit var packages: SdkPackages
    lateinit var rtc: RtcController
    lateinit var gift: ImHandlerHost
    lateinit var system: PayBridgeContext
    lateinit var metrics: MetricsReporter

    @Volatile var appContext: Context? = null
    @Volatile var liveConfig: LiveConfig? = null
    @Volatile var liveTheme: LiveTheme? = null
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    var fragmentRef: WeakReference<LiveContainerFragment>? = null

    @Volatile var activeCall: RuntimeBridge? = null
    @Volatile var liveViewFactory: LiveViewFactory? = null
    @Volatile var onUserAction: ((Any?) -> Unit)? = null
    @Volatile var onRoomAction: ((Any?) -> Unit)? = null
    @Volatile var onPageAction: ((Any?) -> Unit)? = null
    @Volatile var onGiftAction: ((Any?) -> Unit)? = null
    @Volatile var onCallRequest: Function<*>? = null
    @Volatile var onStateChanged: ((Any?, Any?) -> Unit)? = null
    @Volatile var onEvent: ((Any?, Any?) -> Unit)? = null
    @Volatile var onPayRequest: Function<*>? = null
    @Volatile var onRoomStateChanged: ((Any?, Any?) -> Unit)? = null
    @Volatile var onShareAction: ((Any?) -> Unit)? = null
    @Volatile var liveContainerCallback: LiveContainerCallback? = null
    @Volatile var onClose: (() -> Unit)? = null
    @Volatile var onReconnect: (() -> Unit)? = null

    /**
     * Callers must read the runtime generation from this, not from the session map.
     */
    val ticketCounter = AtomicLong(0L)
    @JvmField
    val mainScope = CoroutineScope(SupervisorJob())
    val sessionQueue = EventQueue(mainScope) { _, _ -> }
    /**
     * Replaceable through runtimeJob and runtimeScope; refreshDomains and bindDomainRouter launch
     * into whatever scope is current when they run.
     */
    var routerJob = SupervisorJob()
    var routerScope = CoroutineScope(routerJob)
    /**
     * Shared by runConnect and joinRoom, so an account connect and a room credential commit never
     * run at the same time.
     */
    @JvmField
    val taskQueue = Mutex()
    val ticketSequence = SequenceCounter()
    @JvmField
    val requestCounter = AtomicLong(0L)
    /**
     * Current runtime generation. Tickets, sessions and reservations carry a copy of it, and
     * anything whose copy differs is treated as stale.
     */
    @JvmField
    val generation = AtomicLong(0L)
    /**
     * desiredSequence starts at Long.MIN_VALUE, so the first room request or cancel, whatever its
     * sequence, passes the newer-than check.
     */
    @JvmField
    val state = ImSessionMap().apply {
        generation = 0L
        desiredSequence = Long.MIN_VALUE
    }

    /**
     * Gates launchSession and isRequestValid; connectCall also pushes its value to the IM client.
     */
    @Volatile
    var ready = true

    /**
     * Starts validated (true), so awaitNetworkValidation does not block until onNetworkChanged
     * replaces the state.
     */
    @JvmField
    var networkGate = NetworkValidationGate(true)
    @JvmField var defaultNetwork = NetworkHolder(null)

    /**
     * The third field is taken from the IM manager's live state at call time, not from when the
     * connect began.
     */
    fun newResult(account: Boolean?, candidate: Boolean, im: ImManager): ImConnectExistingResult =
        ImConnectExistingResult(account, candidate, im.state())

    /**
     * A ticket counts only if it was issued in the current generation and equals the ticket of
     * that generation's desired room. A later requestRoom or cancelRoomRequest therefore makes
     * every earlier ticket stale.
     */
    @JvmStatic
    fun isTicketCurrent(ticket: ImRoomIntentTicket): Boolean {
        val runtimeGeneration = ticket.runtimeGeneration
        if (runtimeGeneration == generation.get()) {
            val request = state.desiredRoomFor(runtimeGeneration)
            if (request?.ticket == ticket) {
                return true
            }
        }
        return false
    }

    /**
     * The checks are evaluated in order and stop at the first failure. resolveTicket demands the
     * exact request object stored in the desired room, so a request that has been replaced by a
     * copy (for example one bound to an IM manager) no longer validates.
     */
    fun isRequestValid(v: RoomCredentialRequest): Boolean =
        v.ticket.runtimeGeneration == generation.get() &&
            v.session.generation == v.ticket.runtimeGeneration &&
            resolveTicket(v) != null &&
            ready &&
            v.isStillCurrent()

    @JvmStatic
    fun openCustomerService(url: String) {
        // 1. 获取当前上下文
        val active = activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        // An activity that is finishing or destroyed is skipped and the application context is
        // used instead. With neither available the call throws rather than doing nothing.
        val context = active ?: appContext ?: throw IllegalStateException("SDK is not installed")

        // 2. 准备启动 Intent
        val intent = Intent(context, CustomerServiceActivity::class.java).apply {
            putExtra("extra_customer_url", url)
            // 3. 如果上下文不是 Activity（比如是 Application），需要添加 NEW_TASK 标志
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        context.startActivity(intent)
    }

    /**
     * Installs an IM manager as the owner of a generation in two phases. First ownerVersion is
     * reserved under the lock; hooks, listeners and the ready flag are wired up outside it; then
     * ownership is published only if the version is unchanged and nobody has claimed the owner
     * slot. If either phase fails, the manager is released when releaseOnFailure is set. Once
     * published, it starts a session if a connect was requested and picks up any room request
     * queued earlier.
     */
    fun connectCall(runtimeGeneration: Long, im: ImManager, releaseOnFailure: Boolean) {
        if (runtimeGeneration == generation.get() && state.ownerFor(runtimeGeneration) == null) {
            // Bumping ownerVersion makes an earlier reservation from a concurrent call fail its
            // publish check. For example, two callers reserve 4 and then 5, so only the holder of
            // 5 can publish.
            val reservation = synchronized(state) {
                val current = state.generation
                if (runtimeGeneration == current && state.owner == null) {
                    PublicationReservation(current, ++state.ownerVersion)
                } else {
                    null
                }
            }
            if (reservation == null) {
                if (releaseOnFailure) im.release()
                return
            }
            // Token expiry re-runs ensureConnected with this generation, and once the generation
            // moves on the hook does nothing.
            im.onTokenExpired = { ensureConnected(runtimeGeneration, tokenStore, im) }
            im.tokenListenerVersion.bump()
            // Routes this manager's IM events to the currently attached page, or clears the
            // routing when no page is attached.
            attachCallbacks(runtimeGeneration, im, activeCall)
            val active = ready
            val client = im.client
            // ready is captured before the post, so the client receives the value as it was at
            // this moment.
            client.post { client.setReady(active) }
            // connectRequested and desiredRoom are read under the same lock as the owner
            // assignment. A request made before this point is therefore seen here, and one made
            // after it sees the new owner.
            val publication = synchronized(state) {
                if (reservation.generation == state.generation &&
                    reservation.version == state.ownerVersion &&
                    state.owner == null
                ) {
                    state.owner = im
                    Publication(true, state.connectRequested, state.desiredRoom)
                } else {
                    Publication(false, false, null)
                }
            }
            if (!publication.changed) {
                if (releaseOnFailure) im.release()
                return
            }
            publish("im_state", toStateMap(im.state()))
            if (publication.start) {
                val session = activeSession?.takeIf { it.generation == runtimeGeneration }
                if (session != null) {
                    launchSession(runtimeGeneration, session, im, true)
                }
            }
            // Re-bind a room request that was queued before this IM runtime existed.
            val pending = publication.request?.takeIf { it.ticket.runtimeGeneration == runtimeGeneration } ?: return
            // A ticket without a credential request (from requestRoom alone) has nothing to
            // rebind; sendRoomIntent fills the request in later.
            val request = pending.request ?: return
            val updated = RoomCredentialRequest.withIm(request, im)
            // The replacement is compare-and-swap on the pending entry, so a newer request or
            // cancel that landed meanwhile wins and nothing is joined.
            if (state.replaceDesiredRoom(runtimeGeneration, pending, RoomRequest(pending.ticket, updated))) {
                val roomId = updated.desiredRoomId
                val build = pending.ticket.desiredRuntimeBuild
                // A blank room id skips the client join post but still runs the credential flow
                // through launchRoomJoin.
                if (!roomId.isBlank()) {
                    val roomClient = im.client
                    roomClient.post { roomClient.joinRoom(build, roomId) }
                }
                launchRoomJoin(updated, true)
            }
            return
        }
        // Reached when the generation is stale or an owner already exists.
        if (releaseOnFailure) im.release()
    }

    /**
     * Stands in for IM state while no manager owns the current generation. The connection reads
     * "waiting_for_account" when a room is already wanted and "none" otherwise, and the state is
     * marked recoverable.
     */
    fun buildPlaceholderState(): RoomState {
        val connection = if (state.desiredRoomFor(generation.get()) != null) "waiting_for_account" else "none"
        val desiredRoom = state.desiredRoomFor(generation.get())?.request?.desiredRoomId
        return RoomState(
            "replacement_pending",
            connection,
            null,
            desiredRoom,
            null,
            null,
            "replacement_pending",
            true,
        )
    }

    @JvmStatic
    fun publishCurrentState() {
        val im = state.ownerFor(generation.get())
        publish(
            "im_state",
            toStateMap(im?.state() ?: buildPlaceholderState()),
        )
    }

    /**
     * Starts account resolution for a generation that has a connect request pending. Only the
     * manager that owns the generation may start it. The previous connect job is cancelled only
     * once the new one is attached. The immediate flag does not change what this body does.
     */
    fun launchSession(
        runtimeGeneration: Long,
        session: RuntimeSession,
        im: ImManager,
        immediate: Boolean,
    ) {
        // ready and the generation are checked again inside the lock through the reservation,
        // because both can change between these steps.
        if (!ready || runtimeGeneration != generation.get()) return
        val reservation = synchronized(state) {
            val current = state.generation
            if (runtimeGeneration == current && state.owner === im && state.connectRequested) {
                Reservation(current, ++state.connectVersion, state.connectJob)
            } else {
                null
            }
        } ?: return
        // Created lazily so that it cannot run before it is recorded as connectJob. If the attach
        // fails it is cancelled without ever starting.
        val job = session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            resolveAccount(session, im, requestCounter.incrementAndGet())
        }
        // If another launchSession reserved a higher connectVersion in between, this job loses and
        // the other one stays attached.
        val attached = synchronized(state) {
            if (reservation.generation != state.generation || reservation.version != state.connectVersion) {
                false
            } else {
                state.connectJob = job
                true
            }
        }
        if (attached) {
            reservation.previous?.cancel()
            job.start()
        } else {
            job.cancel()
        }
    }

    /**
     * Schedules joinRoom in the background for a request that is still valid and still the stored
     * desired room. It uses the same reserve, attach and start pattern as launchSession, with
     * roomVersion and roomJob. requestRoom and cancelRoomRequest also bump roomVersion, so a
     * pending launch started before them fails to attach.
     */
    fun launchRoomJoin(v: RoomCredentialRequest, immediate: Boolean) {
        if (!isRequestValid(v)) return
        val ticket = resolveTicket(v) ?: return
        val runtimeGeneration = v.ticket.runtimeGeneration
        val reservation = synchronized(state) {
            val current = state.generation
            if (runtimeGeneration == current && state.desiredRoom === ticket) {
                Reservation(current, ++state.roomVersion, state.roomJob)
            } else {
                null
            }
        } ?: return
        val job = v.session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            joinRoom(v)
        }
        val started = synchronized(state) {
            if (reservation.generation != state.generation || reservation.version != state.roomVersion) {
                false
            } else {
                state.roomJob = job
                true
            }
        }
        if (started) {
            reservation.previous?.cancel()
            job.start()
        } else {
            job.cancel()
        }
    }

    /**
     * Each value is published under two keys (for example room and roomState) so listeners reading
     * either name get it. runtimeGeneration is the live global generation, not one stored in the
     * state.
     */
    @JvmStatic
    fun toStateMap(state: RoomState): Map<String, Any?> = mapOf(
        "account" to state.account,
        "accountState" to state.account,
        "room" to state.room,
        "roomState" to state.room,
        "userId" to state.userId,
        "desiredRoomId" to state.desiredRoomId,
        "desiredChannel" to state.desiredRoomId,
        "joinedRoomId" to state.joinedRoomId,
        "joinedChannel" to state.joinedRoomId,
        "errorCode" to state.errorCode,
        "errorKind" to state.errorKind,
        "recoverable" to state.recoverable,
        "runtimeGeneration" to generation.get(),
        "version" to 1,
    )

    /**
     * Runs in routerScope, so after runtimeJob or runtimeScope is replaced, refreshes already
     * launched belong to the old scope.
     */
    fun refreshDomains(router: DomainRouter) {
        routerScope.launch(Dispatchers.IO) {
            router.refresh()
        }
    }

    /**
     * Blocks the calling thread for up to 5000 ms while the default network is unvalidated. On
     * timeout it logs and returns, so callers always proceed.
     */
    @JvmStatic
    fun awaitNetworkValidation() {
        val current = networkGate.state
        if (!current.validated && !current.latch.await(5000L, TimeUnit.MILLISECONDS)) {
            SdkLog.w("SdkRuntime", "network validation wait timed out; proceeding best-effort", null)
        }
    }

    /**
     * Chooses between a full login and a token refresh. A connection that is not CONNECTED is
     * treated as having no user id, so it never matches the stored user id and goes to login. Only
     * a connected session for the same user gets updateToken. Login needs app key, user id and
     * token all non-blank, and otherwise only logs.
     */
    fun ensureConnected(runtimeGeneration: Long, tokenStore: TokenStore, im: ImManager) {
        if (runtimeGeneration != generation.get()) return
        val connection = im.client.connectionState.takeIf { it.status == ConnectionStatus.CONNECTED }
        if (connection?.userId != tokenStore.userId) {
            val appKey = tokenStore.appKey
            val userId = tokenStore.userId
            val token = tokenStore.token
            if (!appKey.isBlank() && !userId.isBlank() && !token.isBlank()) {
                val client = im.client
                val credentials = ImCredentials(appKey, userId, token)
                client.post { client.login(credentials) }
                return
            }
            ImManager.log("connect skipped \u2014 missing credentials")
            return
        }
        // Same user and already connected: only the token is refreshed, and a blank token sends
        // nothing.
        val token = tokenStore.token
        if (!token.isBlank()) {
            val client = im.client
            client.post { client.updateToken(token) }
        }
    }

    /**
     * Delivers an IM event from a dispatcher built by attachCallbacks. Events are dropped when
     * that dispatcher's page is no longer the active one, its generation has passed, or its
     * manager no longer owns the generation.
     */
    @JvmStatic
    fun forwardEvent(
        p: RuntimeBridge,
        activationToken: Long,
        request: ImManager,
        eventName: String,
        data: Map<String, Any?>,
    ) {
        if (activeCall !== p || activationToken != generation.get() || state.ownerFor(activationToken) !== request) {
            return
        }
        // The call screen receives every accepted event, routed or not.
        TorlanoCallActivity.dispatchEvent(eventName, data)
        // Only events without a routing target reach the page channel; targeted events go no
        // further here.
        if (EventRouting.targetOf(data).isBlank()) {
            val customEvent = data["customEvent"]?.toString()
            // 1v1 custom events are handled by the call screen only.
            if (customEvent != null && customEvent.startsWith("torlano_", false)) {
                return
            }
            p.channel.send(eventName, data)
        }
    }

    /**
     * Exponential backoff with jitter. The shift is capped at 3, so attempts 0, 1 and 2 give a
     * base of 1000, 2000 and 4000 ms, and attempt 3 or more gives 8000 ms. The result is uniform
     * in [0.8·base, 1.2·base]; for attempt 1 that is 1600 to 2400 ms inclusive.
     */
    @JvmStatic
    fun backoffDelay(attempt: Int): Long {
        var base = 1000L shl (if (attempt > 3) 3 else attempt)
        if (base > 8000L) {
            base = 8000L
        }
        // ±20% jitter around the capped exponential base.
        return ThreadLocalRandom.current().nextLong(4 * base / 5, base * 6 / 5 + 1L)
    }

    /**
     * Resets network-dependent state after the default network changes. The validation gate drops
     * back to unvalidated, domains are invalidated, cached tokens and accounts are cleared, and
     * in-flight HTTP calls and pooled connections are discarded so nothing keeps using sockets
     * bound to the old network.
     */
    fun onNetworkChanged(reason: String) {
        synchronized(networkGate) {
            // A fresh latch is installed only when the state was validated. Threads already
            // waiting on an unvalidated latch keep waiting on the same one.
            if (networkGate.state.validated) {
                networkGate.state = ValidationState(false, CountDownLatch(1))
            }
        }
        domainRouter?.invalidate()
        val authManager = auth
        authManager.tokenCache.clear()
        authManager.accountCache.clear()
        // The cast throws ClassCastException if the network package is not a NetworkPackage.
        val httpClient = (packages.network as NetworkPackage).httpClient
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
        SdkLog.i("SdkRuntime", "default network changed ($reason); stale HTTP connections cleared")
    }

    /**
     * Fetches an IM token and connects while holding taskQueue. The result is (null,false) for a
     * stale generation or failed fetch, (false,false) when the account does not exist, (true,true)
     * once connectIm was issued, and (true,false) when saving failed or the generation moved after
     * saving. The generation is re-checked after each suspension.
     */
    suspend fun runConnect(
        session: RuntimeSession,
        im: ImManager,
        activationToken: Long,
    ): ImConnectExistingResult {
        taskQueue.withLock {
            val runtimeGeneration = session.generation
            if (runtimeGeneration != generation.get()) {
                return newResult(null, false, im)
            }
            val probe = session.auth.fetchImToken()
            if (probe == null || runtimeGeneration != generation.get()) {
                return newResult(null, false, im)
            }
            if (!probe.accountExists) {
                SdkLog.i("SdkRuntime", "IM connect skipped \u2014 account does not exist")
                return newResult(false, false, im)
            }
            val persisted = session.tokenStore.save(probe.accountId, probe.appKey, probe.userId, probe.token)
            if (persisted && runtimeGeneration == generation.get()) {
                // activationToken is passed as the connect attempt number; resolveAccount supplies
                // a fresh requestCounter value for it.
                connectIm(runtimeGeneration, session.tokenStore, im, activationToken)
                return newResult(true, true, im)
            }
            return newResult(true, false, im)
        }
    }

    /**
     * Starts the status poll loop for the current session's owner, unless the account state is
     * "terminal". The recovery flag is set before reserving, so the reservation check inside the
     * lock sees it. Attach and replace follow the same pattern as launchSession, using
     * recoveryVersion and recoveryJob.
     */
    fun startRecovery() {
        val session = activeSession ?: return
        val runtimeGeneration = session.generation
        val im = state.ownerFor(runtimeGeneration) ?: return
        if (im.state().account == "terminal") return
        state.setRecoveryRequested(runtimeGeneration, true)
        val reservation = synchronized(state) {
            val current = state.generation
            if (runtimeGeneration == current && state.owner === im && state.recoveryRequested) {
                Reservation(current, ++state.recoveryVersion, state.recoveryJob)
            } else {
                null
            }
        } ?: return
        val job = session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            StatusPollLoop(runtimeGeneration, session, im)
        }
        val attached = synchronized(state) {
            if (reservation.generation != state.generation || reservation.version != state.recoveryVersion) {
                false
            } else {
                state.recoveryJob = job
                true
            }
        }
        if (attached) {
            reservation.previous?.cancel()
            job.start()
        } else {
            job.cancel()
        }
    }

    /**
     * Replaces all four IM event channels with dispatchers indexed 0 to 3 bound to this host and
     * generation, or clears them all when host is null. listenerVersion is bumped after each
     * assignment, once per channel.
     */
    fun attachCallbacks(
        runtimeGeneration: Long,
        im: ImManager,
        host: RuntimeBridge?,
    ) {
        im.channelRef =
            if (host != null) ImEventDispatcher(host, runtimeGeneration, im, 0) else null
        im.listenerVersion.bump()
        im.chatChannel =
            if (host != null) ImEventDispatcher(host, runtimeGeneration, im, 1) else null
        im.listenerVersion.bump()
        im.roomChannel =
            if (host != null) ImEventDispatcher(host, runtimeGeneration, im, 2) else null
        im.listenerVersion.bump()
        im.chatRoomChannel =
            if (host != null) ImEventDispatcher(host, runtimeGeneration, im, 3) else null
        im.listenerVersion.bump()
    }

    /**
     * The first fragment to call this claims the container slot. Later calls return true only for
     * that same fragment, and a new fragment can claim the slot only after the previous one has
     * been garbage-collected.
     */
    fun claimFragment(fragment: LiveContainerFragment): Boolean {
        val current = fragmentRef?.get()
        if (current == null) {
            fragmentRef = WeakReference(fragment)
            return true
        }
        return current === fragment
    }

    /**
     * Issues a room ticket and makes it the desired room when it is newer than anything recorded.
     * The ticket is returned even when rejected; isTicketCurrent then reports it stale.
     */
    fun requestRoom(businessRoomId: String): ImRoomIntentTicket {
        val runtimeGeneration = generation.get()
        // Two sequence numbers are reserved: base 10 gives sequence 11 and build 12, and the
        // counter moves to 12. A cancel made after this gets 13 and so supersedes build 12.
        val base = ticketSequence.counter.getAndAdd(2L)
        val sequence = base + 1L
        val desiredRuntimeBuild = 2L + base
        val ticket = ImRoomIntentTicket(
            runtimeGeneration,
            sequence,
            desiredRuntimeBuild,
            requestCounter.incrementAndGet(),
            businessRoomId,
        )
        val publish = RoomRequest(ticket, null)
        val result = synchronized(state) {
            // Accepting stores a request without credentials, and bumping both room versions makes
            // pending room launches and in-progress commits for the old room fail.
            if (runtimeGeneration == state.generation && desiredRuntimeBuild > state.desiredSequence) {
                state.desiredSequence = desiredRuntimeBuild
                state.desiredRoom = publish
                state.roomVersion += 1L
                state.roomCommitVersion += 1L
                ImRoomHolder(true, state.owner)
            } else {
                ImRoomHolder(false, null)
            }
        }
        // Presence starts and the owner's room state resets only for an accepted request; without
        // an owner, connectCall handles the room later.
        if (result.accepted) {
            startPresence(businessRoomId)
            val im = result.owner
            if (im != null) {
                val client = im.client
                client.post { client.resetRoom(sequence) }
            }
        }
        return ticket
    }

    /**
     * Clears the desired room when this cancel is newer than the last recorded request. The
     * pending room job is detached under the lock and cancelled outside it. businessRoomId does
     * not change what this body does.
     */
    fun cancelRoomRequest(businessRoomId: String) {
        val runtimeGeneration = generation.get()
        // requestCounter is advanced even though the value is unused here, so later tickets and
        // connects number after this cancel.
        val sequence = ticketSequence.counter.incrementAndGet()
        requestCounter.incrementAndGet()
        val cancel = synchronized(state) {
            if (runtimeGeneration == state.generation && sequence > state.desiredSequence) {
                state.desiredSequence = sequence
                state.desiredRoom = null
                state.roomVersion += 1L
                state.roomCommitVersion += 1L
                val pending = state.roomJob
                state.roomJob = null
                RoomClearResult(true, state.owner, pending)
            } else {
                RoomClearResult(false, null, null)
            }
        }
        cancel.pendingJob?.cancel()
        if (cancel.accepted) {
            stopPresence()
            val im = cancel.owner
            if (im != null) {
                val client = im.client
                client.post { client.resetRoom(sequence) }
            }
        }
    }

    /**
     * Leaves the live room. It cancels the room request, leaves RTC, restores the audio mute state
     * captured before leaving on the engine thread, and resets the gift handler. Finally it calls
     * onClose when set, and otherwise finishes the tracked activity.
     */
    fun exitLive() {
        val roomId = rtc.currentRoomId
        cancelRoomRequest(roomId ?: "")
        val controller = rtc
        // Captured before leaveRoom, since leaving may change the mute state.
        val restoreAudio = !controller.isAudioMuted
        controller.leaveRoom()
        controller.runOnEngine { controller.restoreAudio(restoreAudio) }
        val giftHost = gift
        giftHost.handler.post { giftHost.reset() }
        val close = onClose
        if (close != null) {
            close()
            return
        }
        activityRef?.get()?.finish()
    }

    /**
     * Posts a connect to the IM client with the stored credentials. It does nothing when the
     * generation is stale or any of app key, user id or token is blank.
     */
    fun connectIm(
        runtimeGeneration: Long,
        tokenStore: TokenStore,
        im: ImManager,
        attempt: Long,
    ) {
        if (runtimeGeneration != generation.get()) return
        val appKey = tokenStore.appKey
        val userId = tokenStore.userId
        val token = tokenStore.token
        if (!appKey.isBlank() && !userId.isBlank() && !token.isBlank()) {
            val client = im.client
            val credentials = ImCredentials(appKey, userId, token)
            client.post { client.connect(credentials, attempt) }
        }
    }

    /**
     * Returns the desired room only when both the ticket (by equality) and the credential request
     * (by identity) match.
     */
    fun resolveTicket(v: RoomCredentialRequest): RoomRequest? {
        val request = state.desiredRoomFor(v.ticket.runtimeGeneration)
        if (request != null && request.ticket == v.ticket && request.request === v) {
            return request
        }
        return null
    }

    /**
     * Publishes the placeholder only when no manager owns the current generation, so it never
     * overwrites real IM state.
     */
    fun publishEmptyState() {
        if (state.ownerFor(generation.get()) == null) {
            publish("im_state", toStateMap(buildPlaceholderState()))
        }
    }

    /**
     * The call screen gets every event; the page gets it only while one is attached.
     */
    @JvmStatic
    fun publish(name: String, data: Map<String, Any?>) {
        TorlanoCallActivity.dispatchEvent(name, data)
        activeCall?.channel?.send(name, data)
    }

    /**
     * Single-flight account resolution: callers in the same generation share one in-flight
     * runConnect. The loop reuses a stored deferred, or reserves a version, creates a lazy async
     * and stores it if the version still holds. If storing loses a race it cancels its own
     * deferred and retries. It returns (null,false) when the generation moves.
     */
    suspend fun resolveAccount(
        session: RuntimeSession,
        im: ImManager,
        requestSequence: Long,
    ): ImConnectExistingResult {
        val runtimeGeneration = session.generation
        lateinit var pending: Deferred<ImConnectExistingResult>
        // Share one in-flight connect per generation; retry if another caller replaced the slot.
        while (true) {
            val slot = synchronized(state) {
                val current = state.generation
                if (runtimeGeneration != current) {
                    null
                } else {
                    val existing = state.connectDeferred
                    if (existing != null) {
                        ResolveSlot(current, state.connectDeferredVersion, existing)
                    } else {
                        ResolveSlot(current, ++state.connectDeferredVersion, null)
                    }
                }
            } ?: return newResult(null, false, im)
            val existing = slot.deferred
            if (existing != null) {
                pending = existing
                break
            }
            // Launched in the session scope rather than the caller's, so a caller cancelled while
            // waiting does not cancel the connect that other callers share.
            val created = session.scope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                runConnect(session, im, requestSequence)
            }
            val stored = synchronized(state) {
                if (slot.generation != state.generation || slot.version != state.connectDeferredVersion) {
                    false
                } else {
                    state.connectDeferred = created
                    true
                }
            }
            if (stored) {
                created.start()
                pending = created
                break
            }
            created.cancel()
        }
        // The slot is cleared only after completion. If a waiter is cancelled first, the deferred
        // stays stored for later callers to join.
        try {
            return pending.await()
        } finally {
            if (pending.isCompleted) {
                state.clearConnectDeferred(runtimeGeneration, pending)
            }
        }
    }

    /**
     * Commits credentials for a room request and connects, holding taskQueue. The lease captures
     * both room versions and the desired room. Each commitRoom step is given that lease, so a
     * request or cancel that bumps the versions can make later steps fail; `== true` also treats a
     * null result as failure. It returns true only after a connect was issued and the desired room
     * released.
     */
    suspend fun joinRoom(v: RoomCredentialRequest): Boolean {
        taskQueue.withLock {
            val current = resolveTicket(v) ?: return false
            val runtimeGeneration = v.ticket.runtimeGeneration
            val lease = synchronized(state) {
                val gen = state.generation
                if (runtimeGeneration == gen && state.desiredRoom === current) {
                    RoomCommitLease(gen, state.roomCommitVersion, state.roomVersion, current)
                } else {
                    null
                }
            }
            if (lease == null || !isRequestValid(v)) {
                return false
            }
            // Token source order: the request's own room token if non-blank, otherwise the stored
            // token, and only if that commit fails a token fetched from the server.
            var credentialsReady = if (!v.token.isBlank()) {
                state.commitRoom(lease) { v.applyRoomToken() } == true
            } else {
                state.commitRoom(lease) { v.applyStoredToken() } == true
            }
            if (!credentialsReady) {
                val result = v.session.auth.fetchImToken()
                // The fetch suspends, so validity is checked again before its result is used.
                if (!isRequestValid(v)) {
                    return false
                }
                credentialsReady = result != null &&
                    result.accountExists &&
                    state.commitRoom(lease) { v.applyFetchedToken(result) } == true
            }
            // Runs even when no credentials were obtained, and a connect needs both this commit
            // and credentialsReady.
            val committed = state.commitRoom(lease) { v.markCredentialsReady() } == true
            if (credentialsReady && committed) {
                if (!isRequestValid(v)) {
                    SdkLog.i("SdkRuntime", "IM room connect skipped \u2014 stale desiredRoom=${v.desiredRoomId}")
                } else {
                    val im = v.im
                    // The request must have an IM manager bound (through withIm) and still be the
                    // exact desired room before connecting.
                    if (im != null && resolveTicket(v) === current) {
                        val ticket = v.ticket
                        connectIm(ticket.runtimeGeneration, v.session.tokenStore, im, ticket.routeAttempt)
                        state.releaseDesiredRoom(v.ticket.runtimeGeneration, current)
                        return true
                    }
                }
            } else {
                SdkLog.w("SdkRuntime", "IM room credentials unavailable; recovery remains active", null)
            }
            return false
        }
    }

    /**
     * Attaches user credentials to the current ticket's desired room and tries to join it. If no
     * IM manager owns the generation yet, the request stays queued and connectCall rebinds and
     * joins it later; this returns false. A failed immediate join schedules launchRoomJoin as a
     * retry.
     */
    suspend fun sendRoomIntent(
        ticket: ImRoomIntentTicket,
        userId: String,
        userName: String,
        token: String,
        roomType: Int,
        desiredRoomId: String,
        stillCurrent: () -> Boolean,
    ): Boolean {
        if (!stillCurrent()) {
            SdkLog.i("SdkRuntime", "IM room intent skipped \u2014 stale desiredRoom=$desiredRoomId")
            return false
        }
        val session = activeSession ?: return false
        val runtimeGeneration = ticket.runtimeGeneration
        if (runtimeGeneration != generation.get() || session.generation != runtimeGeneration) {
            return false
        }

        var request = RoomCredentialRequest(
            ticket,
            userId,
            userName,
            token,
            roomType,
            desiredRoomId,
            stillCurrent,
            session,
            null,
        )
        // The credentials are stored with a compare-and-swap against the ticket's entry, so a
        // newer request issued during the checks above makes this call return false.
        val ticketRequest = state.desiredRoomFor(runtimeGeneration) ?: return false
        if (ticketRequest.ticket != ticket) return false
        val queued = RoomRequest(ticket, request)
        if (!state.replaceDesiredRoom(runtimeGeneration, ticketRequest, queued)) return false

        // A second swap replaces the queued request with a copy bound to the owner, and joinRoom
        // later requires that exact copy.
        val runtime = state.ownerFor(runtimeGeneration)
        if (runtime != null) {
            request = RoomCredentialRequest.withIm(request, runtime)
        }
        val applied = RoomRequest(ticket, request)
        if (runtime != null && !state.replaceDesiredRoom(runtimeGeneration, queued, applied)) return false
        // The generation can move between the swaps, and the entry stored here is then released so
        // it does not linger.
        if (runtimeGeneration != generation.get()) {
            state.releaseDesiredRoom(runtimeGeneration, applied)
            return false
        }
        if (runtime == null) {
            publishEmptyState()
            return false
        }
        val desiredRuntimeBuild = ticket.desiredRuntimeBuild
        if (!desiredRoomId.isBlank()) {
            val client = runtime.client
            client.post { client.joinRoom(desiredRuntimeBuild, desiredRoomId) }
        }
        val joined = joinRoom(request)
        if (!joined) {
            launchRoomJoin(request, false)
        }
        return joined
    }

    /**
     * Connects the current session's account, or records that a connect is wanted. If there is no
     * owner yet, connectRequested is set under the lock so that connectCall starts the session
     * when a manager is installed. After resolving, an unknown account (null) marks the connect
     * pending and starts a session. A missing account clears the pending flag, and an existing one
     * leaves it pending only if no connect was issued.
     */
    suspend fun refreshCurrent(): ImConnectExistingResult {
        val session = activeSession
            ?: return ImConnectExistingResult(null, false, buildPlaceholderState())
        val runtimeGeneration = session.generation
        val requestSequence = requestCounter.incrementAndGet()
        val runtime = synchronized(state) {
            if (runtimeGeneration != state.generation) {
                ImRoomHolder(false, null)
            } else {
                val client = state.owner
                if (client == null) state.connectRequested = true
                ImRoomHolder(true, client)
            }
        }
        if (!runtime.accepted) {
            return ImConnectExistingResult(null, false, buildPlaceholderState())
        }
        val im = runtime.owner ?: run {
            publishEmptyState()
            return ImConnectExistingResult(null, false, buildPlaceholderState())
        }
        val result = resolveAccount(session, im, requestSequence)
        if (runtimeGeneration != generation.get()) {
            return result
        }
        when (result.account) {
            null -> {
                state.setConnectPending(runtimeGeneration, true)
                launchSession(runtimeGeneration, session, im, false)
            }

            false -> state.setConnectPending(runtimeGeneration, false)

            true -> state.setConnectPending(runtimeGeneration, !result.candidate)
        }
        return result
    }

    // ---- Names the SDK entry point, the bridge and the Java callers use for the members above. ----

    /** The runtime's session; LiveSDK installs it on initialize. */
    @JvmStatic fun requireAuth(): AuthManager {
        // check turns an uninitialised lateinit into IllegalStateException instead of
        // UninitializedPropertyAccessException.
        check(::auth.isInitialized) { "SDK not initialized" }
        return auth
    }

    @JvmStatic fun requireTokenStore(): TokenStore {
        check(::tokenStore.isInitialized) { "SDK not initialized" }
        return tokenStore
    }

    @JvmStatic fun requireDomainRouter(): DomainRouter = checkNotNull(domainRouter) { "SDK not initialized" }

    /**
     * Same error as the check-based accessors, reached by catching the lateinit access failure
     * instead.
     */
    @JvmStatic fun requireRtc(): RtcController =
        try {
            rtc
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException("SDK not initialized", e)
        }

    @JvmStatic fun rtc(): RtcController = requireRtc()

    @JvmStatic fun requireGift(): ImHandlerHost {
        check(::gift.isInitialized) { "SDK not initialized" }
        return gift
    }

    @JvmStatic fun requireSystem(): PayBridgeContext {
        check(::system.isInitialized) { "SDK not initialized" }
        return system
    }

    @JvmStatic fun requireMetrics(): MetricsReporter =
        try {
            metrics
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException("SDK not initialized", e)
        }

    @JvmStatic fun metrics(): MetricsReporter = requireMetrics()

    @JvmStatic fun getMainScope(): CoroutineScope = mainScope

    /** The scope that outlives runtimes (wallet fetches, bridge work). */
    @JvmField val scope: CoroutineScope = mainScope
    val appScope: CoroutineScope get() = mainScope

    /** Job and scope of the current runtime generation; replaced on every initialize. */
    var runtimeJob: Job
        get() = routerJob
        set(value) { routerJob = value as kotlinx.coroutines.CompletableJob }
    /**
     * Setting this changes where refreshDomains and bindDomainRouter launch; jobs already running
     * keep their old scope.
     */
    var runtimeScope: CoroutineScope
        get() = routerScope
        set(value) { routerScope = value }
    @Volatile var startupJob: Job? = null

    /**
     * Alias of defaultNetwork; reads and writes go to the same field.
     */
    var networkSnapshot: NetworkHolder
        get() = defaultNetwork
        set(value) { defaultNetwork = value }
    val runtimeState: ImSessionMap get() = state

    /** Network state: the registered callback, and the monitor that re-reads the default network. */
    @Volatile var networkCallback: ConnectivityManager.NetworkCallback? = null
    @JvmField val networkMonitor = NetworkMonitor()

    /** Container slots, set by the active LiveContainerFragment and cleared when it goes. */
    var containerCallback: LiveContainerCallback?
        get() = liveContainerCallback
        set(value) { liveContainerCallback = value }
    val activeContainer: WeakReference<LiveContainerFragment>? get() = fragmentRef
    @Volatile var pageSwitcher: ((String) -> Boolean)? = null
    @Volatile var backHandler: (() -> Boolean)? = null
    @JvmStatic @Volatile var primaryFlow: Function2<Any?, Any?, Any?>? = null
    @JvmStatic @Volatile var secondaryFlow: Function2<Any?, Any?, Any?>? = null
    @JvmStatic @Volatile var logoutFlow: Function1<Any?, Any?>? = null
    @JvmStatic @Volatile var roomFlow: Function1<Any?, Any?>? = null
    @JvmStatic @Volatile var hostTabFlow: Function1<Any?, Any?>? = null
    @JvmField @Volatile var rtcFlow: PagePoster? = null
    @JvmField @Volatile internal var errorCallback: LiveContainerEventHandler? = null
    @JvmField @Volatile var roomEntryGate: RoomEntryGate? = null
    @JvmField @Volatile var closeHandler: DeferredAction? = null
    /** The native feed coordinator of the active container, if it has one. */
    @JvmField @Volatile internal var imClient: RoomCoordinator? = null
    @JvmStatic @JvmName("getImClient") internal fun getImClient(): RoomCoordinator? = imClient

    /**
     * Same first-claimer rule as claimFragment.
     */
    fun attachContainer(fragment: LiveContainerFragment): Boolean = claimFragment(fragment)

    /**
     * Connects the page of the active container (or, with null, disconnects it): IM events and
     * runtime state go to [binding] from now on, and the current IM state is published to it.
     */
    @JvmStatic fun attachPage(binding: BridgeBinding?) {
        // The page is recorded even when no IM manager owns the generation; connectCall then wires
        // it when one is installed.
        activeCall = binding
        val runtimeGeneration = generation.get()
        // With no owner there is nothing to rebind or publish yet.
        val im = state.ownerFor(runtimeGeneration) ?: return
        attachCallbacks(runtimeGeneration, im, binding)
        if (binding != null) publishCurrentState()
    }

    /** Closes the active container (the fragment finishes or detaches itself). */
    @JvmStatic fun closeContainer() {
        fragmentRef?.get()?.closeContainer()
    }

    @JvmStatic fun closeSdk() = exitLive()

    /**
     * fresh is passed as releaseOnFailure, so the manager is released when it cannot become the
     * owner.
     */
    fun installImManager(runtimeGeneration: Long, im: ImManager, fresh: Boolean) = connectCall(runtimeGeneration, im, fresh)

    /** Starts background domain discovery for this router in the runtime scope. */
    fun bindDomainRouter(router: DomainRouter) {
        // Only one discovery job runs at a time; a new router cancels the previous job.
        startupJob?.cancel()
        startupJob = runtimeScope.launch(Dispatchers.IO) { InitDomainTask(router) }
    }

    /** Suspends the caller's thread until HTTP may go out (see [awaitNetworkValidation]). */
    @JvmStatic fun awaitHttpNetworkReady() = awaitNetworkValidation()

    /**
     * Each call issues a new ticket, which supersedes every earlier ticket and room request.
     */
    @JvmStatic fun createTicket(businessRoomId: String): ImRoomIntentTicket = requestRoom(businessRoomId)

    @JvmStatic fun ticketFor(businessRoomId: String): ImRoomIntentTicket = requestRoom(businessRoomId)

    @JvmStatic fun cancelTicket(businessRoomId: String) = cancelRoomRequest(businessRoomId)

    @JvmStatic fun connectImAccount(runtimeGeneration: Long, tokenStore: TokenStore, im: ImManager, attempt: Long) =
        connectIm(runtimeGeneration, tokenStore, im, attempt)

    @JvmStatic fun onDefaultNetworkChanged(reason: String) = onNetworkChanged(reason)

    @JvmStatic fun emitEvent(name: String, data: Map<String, Any?>) = publish(name, data)

    @JvmStatic fun emitState(name: String, data: Map<String, Any?>) = publish(name, data)

    @JvmStatic fun config(): LiveConfig = checkNotNull(liveConfig) { "SDK not initialized" }

    /** The installed config, or null before initialize. */
    val config: LiveConfig? get() = liveConfig

    /** The HTTP side of the account: requests and their epoch (moves on an account switch). */
    @JvmStatic fun http(): AuthManager = requireAuth()

    /** The IM manager owning the current generation, if any. */
    @JvmStatic fun currentIm(): ImManager? = state.ownerFor(generation.get())

    /**
     * Also issues a new ticket through requestRoom, with the same effect as createTicket.
     */
    @JvmStatic fun snapshotOf(businessRoomId: String): ImRoomIntentTicket = requestRoom(businessRoomId)

    @JvmStatic fun retryAccountRequest(v: RoomCredentialRequest, immediate: Boolean) = launchRoomJoin(v, immediate)

    @JvmStatic fun rejoinChat(runtimeGeneration: Long, session: RuntimeSession, im: ImManager, immediate: Boolean) =
        launchSession(runtimeGeneration, session, im, immediate)

    /** HTTP may go out again: re-probe the domains that the network change invalidated. */
    @JvmStatic fun onHttpResumed(config: LiveConfig) {
        // Compared with equals, not identity. A call for a config that is no longer installed is
        // ignored.
        if (config != liveConfig) return
        domainRouter?.let { refreshDomains(it) }
    }

    /** Keeps the SDK activity in front (activityRef) while it lives; when it goes, the one before it is in front again. */
    @JvmField val activityRegistry = ActivityRegistry()

    /**
     * Keeps a stack of earlier activities behind activityRef. Registering pushes the current live
     * activity unless it is the same one. Unregistering the front activity restores the most
     * recent entry left after pruning, or null when none is left.
     */
    class ActivityRegistry {
        private val earlier = ArrayList<WeakReference<Activity>>()

        // Without replace, a new activity takes the front only when nothing live is there, so a
        // second activity opened over the first does not take over.
        fun register(activity: Activity, replace: Boolean) {
            if (replace || activityRef?.get() == null) {
                activityRef?.takeIf { it.get() != null && it.get() !== activity }?.let(earlier::add)
                activityRef = WeakReference(activity)
            }
        }

        fun unregister(activity: Activity) {
            // Dead references and this activity are pruned first, so the entry popped below is
            // never this activity itself.
            earlier.removeAll { it.get() == null || it.get() === activity }
            if (activityRef?.get() === activity) activityRef = earlier.removeLastOrNull()
        }
    }

    /** The IM token expired: fetch a new one and reconnect (the recovery path). */
    @JvmStatic fun refreshSession() = startRecovery()

    /** After the default network validated again: resume IM recovery for the current runtime. */
    @JvmStatic fun resumePendingWork() = startRecovery()

    /** The presence heartbeat of the room asked for last: the page is told it is managed natively. */
    @Volatile private var presence: Pair<Job, app.scanner.RequestListener>? = null

    /** Sends the presence heartbeat for [businessRoomId] now and every 20 s until the room is left. */
    @JvmStatic fun startPresence(businessRoomId: String) {
        // Any previous heartbeat stops even when the new id turns out to be non-numeric and no new
        // heartbeat starts.
        stopPresence()
        val roomId = businessRoomId.toLongOrNull() ?: return
        val listener = app.scanner.RequestListener()
        val job = mainScope.launch(Dispatchers.IO) {
            // Stops on either signal: the listener's flag is checked each round, and job
            // cancellation interrupts the delay.
            while (!listener.isCancelled) {
                try {
                    PresenceStartTask().run(roomId, listener)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SdkLog.w("SdkRuntime", "presence heartbeat failed room=$roomId: ${e.message}", null)
                }
                // A failed heartbeat waits the same 20 s as a successful one, with no backoff.
                kotlinx.coroutines.delay(20_000L)
            }
        }
        presence = job to listener
    }

    /**
     * Cancels both the listener and the job, so a heartbeat already in progress sees the listener
     * cancelled as well.
     */
    @JvmStatic fun stopPresence() {
        presence?.let {
            it.second.cancel()
            it.first.cancel()
        }
        presence = null
    }
}
