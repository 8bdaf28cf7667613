/*
 * Each kind casts target, argument, extra and the received value to the types its branch needs, so
 * a caller must pass matching objects for the kind it picks.
 */
package app.domains

import androidx.core.view.ViewCompat
import app.chatroom.ImManager
import app.feed.FeedRoom
import app.live.capture.LayoutChangeListener as RoomEntryLayoutListener
import app.net.RequestCoalescer
import com.zb.live.sdk.LiveContainerFragment
import kotlinx.coroutines.CompletableDeferred
import live.room.LiveEnterSession
import java.util.concurrent.ConcurrentHashMap

// One callback class shared by several call sites; `kind` selects the behaviour.
internal class CallbackDispatcher(
    private val target: Any?,
    private val argument: Any?,
    private val extra: Any?,
    private val kind: Int
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            // Kind 0 settles the deferred with the received error or with null. It then clears the
            // router's in-flight job only if that job is still the one passed as extra, so a job
            // started meanwhile is kept.
            0 -> {
                val error = value as Throwable?
                if (error != null) {
                    (target as CompletableDeferred<Any?>).completeExceptionally(error)
                } else {
                    (target as CompletableDeferred<Any?>).complete(null)
                }
                val router = argument as DomainRouter
                synchronized(router.stateLock) {
                    if (router.inFlightJob === extra) {
                        router.inFlightJob = null
                    }
                }
            }
            // Kind 1 uses ConcurrentHashMap.remove(key, value), which drops the coalescer entry
            // only while it still maps to extra, leaving any replacement in place.
            1 -> {
                ((target as RequestCoalescer).inFlight as ConcurrentHashMap<String, Any?>)
                    .remove(argument as String, extra)
            }
            2 -> {
                val listener = value as (Any?) -> Unit
                // The listener runs only if the signed-in user has not changed since the message
                // arrived.
                if ((target as ImManager).chatEngine.snapshot.userId == argument as String) {
                    listener(extra as LinkedHashMap<*, *>)
                }
            }
            // Kind 3 cancels the pending room entry and reports false when not ready. Otherwise it
            // reports whether the pending entry matches roomId, using a layout listener when the
            // gesture root has not finished layout. A missing root reports false.
            3 -> {
                val ready = value as Boolean
                val roomId = argument as String
                val callback = extra as (Boolean) -> Unit
                val fragment = target as LiveContainerFragment
                if (!ready) {
                    fragment.cancelPendingRoomEntry(roomId)
                    callback(false)
                } else {
                    fragment.notifyHostPageLevel()
                    val view = fragment.gestureRoot
                    if (view != null) {
                        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                            callback(fragment.roomEntryPresentation.pending?.entryId == roomId)
                        } else {
                            view.addOnLayoutChangeListener(RoomEntryLayoutListener(fragment, roomId, callback))
                        }
                    } else {
                        callback(false)
                    }
                }
            }
            else -> {
                // Any other kind opens the room page only when ready and the fragment is still
                // added with its views ready.
                val ready = value as Boolean
                val fragment = target as LiveContainerFragment
                if (ready && fragment.isAdded && fragment.viewsReady) {
                    fragment.openRoomPage(argument as FeedRoom, extra as LiveEnterSession)
                }
            }
        }
    }
}
