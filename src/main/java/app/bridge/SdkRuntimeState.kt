package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.chatroom.ImManager
import app.chatroom.RoomState
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * SdkRuntime's IM state, guarded by its own monitor. Every slot belongs to [generation]; a
 * reader passes the generation it works for and gets nothing once a newer runtime took over.
 * Each job slot has a version that a newer reservation bumps, so a stale job never lands.
 */
class ImSessionMap {
    @JvmField var generation: Long = 0L
    @JvmField var desiredSequence: Long = Long.MIN_VALUE
    @JvmField var owner: ImManager? = null
    @JvmField var ownerVersion: Long = 0L
    @JvmField var connectRequested: Boolean = false
    @JvmField var connectVersion: Long = 0L
    @JvmField var connectJob: Job? = null
    @JvmField var desiredRoom: RoomRequest? = null
    @JvmField var roomVersion: Long = 0L
    @JvmField var roomCommitVersion: Long = 0L
    @JvmField var roomJob: Job? = null
    @JvmField var recoveryRequested: Boolean = false
    @JvmField var recoveryVersion: Long = 0L
    @JvmField var recoveryJob: Job? = null
    @JvmField var connectDeferred: Deferred<ImConnectExistingResult>? = null
    @JvmField var connectDeferredVersion: Long = 0L

    // State LiveSDK.initialize resets for a new runtime, under the names it uses.
    @JvmField var imReady: Boolean = false
    @JvmField var pendingUser: Any? = null
    @JvmField var authenticatedAt: Long = Long.MIN_VALUE
    @JvmField var watchJob: Job? = null
    @JvmField var paused: Boolean = false
    @JvmField var watchEpoch: Long = 0L
    var imManager: ImManager? by this::owner
    var loginJob: Job? by this::connectJob
    var chatJob: Job? by this::roomJob
    var refreshJob: Job? by this::recoveryJob
    var loginEpoch: Long by this::connectVersion
    var chatEpoch: Long by this::roomVersion
    var refreshEpoch: Long by this::recoveryVersion
    var sessionEpoch: Long by this::ownerVersion
    var roomEpoch: Long by this::roomCommitVersion

    @Synchronized fun ownerFor(gen: Long): ImManager? = if (gen == generation) owner else null

    @Synchronized fun desiredRoomFor(gen: Long): RoomRequest? = if (gen == generation) desiredRoom else null

    @Synchronized fun replaceDesiredRoom(gen: Long, expected: RoomRequest, replacement: RoomRequest): Boolean {
        if (gen != generation || desiredRoom !== expected) return false
        desiredRoom = replacement
        return true
    }

    /**
     * The request of [expected] has run (its connect was posted): the room stays desired under its
     * ticket, so the ticket stays current, but the request is not joined again.
     */
    @Synchronized fun releaseDesiredRoom(gen: Long, expected: RoomRequest) {
        if (gen == generation && desiredRoom === expected) desiredRoom = RoomRequest(expected.ticket, null)
    }

    @Synchronized fun setRecoveryRequested(gen: Long, requested: Boolean) {
        if (gen == generation) recoveryRequested = requested
    }

    /** Takes the recovery job of [gen] out of its slot (a newer reservation then wins). */
    @Synchronized fun takePrevious(gen: Long): Job? {
        if (gen != generation) return null
        recoveryVersion += 1L
        return recoveryJob.also { recoveryJob = null }
    }

    @Synchronized fun setReady(gen: Long, ready: Boolean) {
        if (gen == generation) imReady = ready
    }

    fun getManager(gen: Long): ImManager? = ownerFor(gen)

    /** True while a connect for [gen] is still wanted (to be re-run after the network returns). */
    @Synchronized fun shouldRejoin(gen: Long): Boolean = gen == generation && connectRequested

    @Synchronized fun setConnectPending(gen: Long, pending: Boolean) {
        if (gen == generation) connectRequested = pending
    }

    @Synchronized fun clearConnectDeferred(gen: Long, deferred: Deferred<ImConnectExistingResult>) {
        if (gen == generation && connectDeferred === deferred) connectDeferred = null
    }

    /** Runs [step] only while [lease] still matches; null when a newer request or cancel won. */
    @Synchronized fun <T> commitRoom(lease: RoomCommitLease, step: () -> T): T? {
        if (lease.generation != generation || lease.commitVersion != roomCommitVersion ||
            lease.roomVersion != roomVersion || desiredRoom !== lease.request
        ) {
            return null
        }
        return step()
    }
}

/** A claimed job-slot version and the job it replaces. */
class Reservation(val generation: Long, val version: Long, val previous: Job?)

/** The shared connect of a generation: the deferred to join, or null when this caller creates it. */
class ResolveSlot(val generation: Long, val version: Long, val deferred: Deferred<ImConnectExistingResult>?)

/** The versions a room join was started under. */
class RoomCommitLease(val generation: Long, val commitVersion: Long, val roomVersion: Long, val request: RoomRequest)

/** Whether the current generation was accepted, and its owning IM manager. */
class ImRoomHolder(val accepted: Boolean, val owner: ImManager?)

/** Outcome of connecting an existing IM account: account null = unknown, candidate = a connect was posted. */
class ImConnectExistingResult(val account: Boolean?, val candidate: Boolean, val state: RoomState)

typealias RoomClearResult = LeaveRegistration


/** The page side of the runtime: where IM events and runtime state go. */
class BridgeBinding(@JvmField val channel: Channel) {
    fun interface Channel {
        fun send(name: String, data: Map<String, Any?>)
    }
}

typealias RuntimeBridge = BridgeBinding

/** Hands (name, data) pairs to [handler] in order, on [scope]. */
class EventQueue(private val scope: CoroutineScope, private val handler: (Any?, Any?) -> Unit) {
    private val lock = Any()
    private var tail: Job? = null

    fun post(name: Any?, data: Any?) {
        synchronized(lock) {
            val previous = tail
            tail = scope.launch {
                previous?.join()
                handler(name, data)
            }
        }
    }
}

/**
 * Re-reads the default network when the runtime (re)starts and sets the HTTP gate to match:
 * open when it has INTERNET and VALIDATED, otherwise closed until the network callback opens it.
 */
class NetworkMonitor {
    @JvmField var active: Boolean = false
    @JvmField var listener: Any? = null
    @JvmField var job: Any? = null

    @Synchronized fun restart() {
        if (!active) return
        val context = SdkRuntime.appContext ?: return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val network = manager.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        val validated = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        synchronized(SdkRuntime.defaultNetwork) { SdkRuntime.defaultNetwork.network = network }
        val gate = SdkRuntime.networkGate
        if (validated) {
            gate.release()
        } else {
            synchronized(gate) {
                if (gate.state.validated) gate.state = app.connectivity.ValidationState(false, CountDownLatch(1))
            }
        }
    }
}
