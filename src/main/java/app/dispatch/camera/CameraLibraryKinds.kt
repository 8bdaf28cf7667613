/*
 * Runs one library callback body, chosen by opcode, with intArg, firstArg and secondArg as its
 * inputs. Each branch casts the two object arguments to the types it needs, so a wrong argument
 * throws ClassCastException when run is called, not when the object is built. Kind 0 notifies a
 * listener set, kind 5 delivers or stores a result for a key, and kind 10 starts an exposure
 * change. Kinds 1 and 11 pass intArg to a single call, and an opcode outside the listed kinds does
 * nothing.
 */
package app.dispatch.camera

import A.m_2
import D.o_2
import D.t0_2
import Z3.z2_2
import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import android.view.TextureView
import android.view.View
import com.zb.live.sdk.LiveContainerFragment
import java.util.concurrent.CopyOnWriteArraySet
import live.rtc.WarmRoomRegistry
import live.rtc.RtcController
import live.rtc.RtcSlot
import s.t_2
import w.j0_2
import w.k0_2
import w.n_2
import w.v_2

/**
 * Out of the build (see the README). Bundled-library bodies that R8 merged into CameraDispatchTask,
 * moved here unchanged: kind 0 (media3 ListenerSet's package-private ListenerHolder), kinds 1 and 11
 * (unidentified library calls), kind 5 as written against ActivityResultRegistry's package-private
 * maps (the task now calls the public dispatchResult instead) and kind 10 (CameraX ExposureControl
 * with an R8 lambda). CameraDispatchTask throws for kinds 0, 1, 10 and 11.
 */
internal class CameraLibraryKinds(val opcode: Int, val intArg: Int, val firstArg: Any?, val secondArg: Any?) : Runnable {
    override fun run() {
        when (opcode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = firstArg as CopyOnWriteArraySet<D3.k>
                val event = secondArg as D3.i_2
                for (listener in listeners) {
                    // Listeners with d set are passed over. For the rest, an intArg of -1 skips
                    // only the b.c call, and c is set to true before event runs on listener.a.
                    if (listener.d) {
                        continue
                    }
                    if (intArg != -1) {
                        listener.b.c(intArg)
                    }
                    listener.c = true
                    event.invoke(listener.a)
                }
            }

            1 -> {
                ((firstArg as t0_2).c as W0.d_2).o(intArg, secondArg)
            }

            5 -> {
                val registry = firstArg as e.k
                val value = (secondArg as a0.P_2).b
                // intArg selects the key from registry.a, and a missing key drops the value. If
                // the key has no registered callback, it leaves g and the value is kept in f. If
                // it has one, the callback runs only when removing the key from d succeeds, so a
                // repeat for the same key is not delivered unless d holds the key again.
                val key = registry.a[intArg]
                if (key != null) {
                    val entry = registry.e[key]
                    val registered = entry?.a
                    if (registered == null) {
                        registry.g.remove(key)
                        registry.f[key] = value
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val callback = registered as g.a_2<Any?>
                        if (registry.d.remove(key)) {
                            callback.a(value)
                        }
                    }
                }
            }

            10 -> {
                val controller = firstArg as K3.p_2
                val completer = secondArg as l0.i_2
                val interop = controller.b as n_2
                val active = controller.a
                // When controller.a is false, state.c is reset to 0 under the lock on state.a, and
                // the completer is failed with no new listener set up.
                if (!active) {
                    val state = controller.c as k0_2
                    synchronized(state.a) { state.c = 0 }
                    completer.c(o_2("Camera is not active."))
                } else {
                    controller.b()
                    z2_2.f(
                        "mRunningCompleter should be null when starting set a new exposure compensation value",
                        controller.e == null
                    )
                    z2_2.f(
                        "mRunningCaptureResultListener should be null when starting set a new exposure compensation value",
                        controller.f == null
                    )
                    // The listener and completer are stored in f and e before interop gets the
                    // listener. A second request made while they are still set therefore meets the
                    // null checks above with non-null fields.
                    val listener = j0_2(intArg, completer)
                    controller.f = listener
                    controller.e = completer
                    interop.a(listener)
                    interop.G()
                }
            }

            11 -> {
                val holder = firstArg as n0.o_2
                val consumer = secondArg as l0.i_2
                holder.b(intArg, consumer)
            }

        }
    }
}
