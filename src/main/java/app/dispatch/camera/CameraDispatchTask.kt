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
import live.rtc.AudioManager2
import live.rtc.RtcController
import live.rtc.RtcSlot
import s.t_2
import w.j0_2
import w.k0_2
import w.n_2
import w.v_2

/**
 * Runnable that performs one of several deferred calls, chosen by [opcode],
 * with an int argument and up to two object arguments.
 */
class CameraDispatchTask : Runnable {
    val opcode: Int
    val intArg: Int
    val firstArg: Any?
    val secondArg: Any?

    constructor(intArg: Int, fragment: LiveContainerFragment, token: String) {
        // This constructor always selects opcode 4.
        opcode = 4
        this.intArg = intArg
        firstArg = fragment
        secondArg = token
    }

    constructor(firstArg: Any?, intArg: Int, secondArg: Any?, opcode: Int) {
        this.opcode = opcode
        this.firstArg = firstArg
        this.intArg = intArg
        this.secondArg = secondArg
    }

    /**
     * This constructor differs from the one above only in parameter order. Both take the opcode
     * explicitly.
     */
    constructor(firstArg: Any?, secondArg: Any?, intArg: Int, opcode: Int) {
        this.opcode = opcode
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.intArg = intArg
    }

    override fun run() {
        when (opcode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = firstArg as CopyOnWriteArraySet<D3.k>
                val event = secondArg as D3.i_2
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added during the
                // loop are not visited.
                for (listener in listeners) {
                    // Listeners with d set are skipped. An intArg of -1 means c is not called on
                    // b. c is set before the event is invoked.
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

            2 -> {
                val owner = firstArg as AudioManager2
                val remote = secondArg as RtcSlot
                // The identity check ignores a slot that has since been replaced under the same
                // key. With no engine, firstFrameUid is still recorded but nothing is bound.
                if (owner.slots[remote.key] === remote) {
                    remote.firstFrameUid = intArg
                    val engine = owner.engine
                    if (engine != null) {
                        owner.bindRemoteVideo(engine, remote, "preload_user_joined")
                        owner.onUserJoined(remote, intArg)
                    }
                }
            }

            3 -> {
                val controller = firstArg as RtcController
                val remote = secondArg as TextureView
                // This acts only if the controller still shows this uid in this exact view.
                if (controller.remoteUid == intArg && controller.remoteView == remote) {
                    // A view without a size is measured and laid out to the root or fallback size,
                    // so binding need not wait for a layout pass.
                    if (remote.width <= 0 || remote.height <= 0) {
                        val sizeView = controller.rootView ?: controller.fallbackContainer
                        if (sizeView != null && sizeView.width > 0 && sizeView.height > 0) {
                            val w = View.MeasureSpec.makeMeasureSpec(sizeView.width, View.MeasureSpec.EXACTLY)
                            val h = View.MeasureSpec.makeMeasureSpec(sizeView.height, View.MeasureSpec.EXACTLY)
                            remote.measure(w, h)
                            remote.layout(0, 0, sizeView.width, sizeView.height)
                            sizeView.width
                            sizeView.height
                        }
                    }
                    // Binding and detaching the pre-draw hook happen only when the view has a size
                    // and its surface is available. Otherwise nothing changes.
                    if (remote.width > 0 && remote.height > 0 && remote.isAvailable) {
                        controller.bindCanvas(remote, intArg)
                        controller.detachPreDraw()
                    } else {
                        remote.width
                        remote.height
                        remote.isAvailable
                    }
                }
            }

            4 -> {
                LiveContainerFragment.dismissSecondaryIfStillPending(
                    intArg,
                    firstArg as LiveContainerFragment,
                    secondArg as String
                )
            }

            5 -> {
                val registry = firstArg as e.k
                val value = (secondArg as a0.P_2).b
                val key = registry.a[intArg]
                // An index with no registered key is ignored.
                if (key != null) {
                    val entry = registry.e[key]
                    val registered = entry?.a
                    // With no registered callback, the value is stored in f and the key is dropped
                    // from g. With a callback, the value is delivered only if the key was still in
                    // d, so at most once.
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

            6 -> {
                val registry = firstArg as e.k
                val exception = secondArg as IntentSender.SendIntentException
                // The send failure is reported as result code 0 (Activity.RESULT_CANCELED), with
                // the exception carried in the intent extra.
                registry.a(
                    intArg, 0,
                    Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra(
                            "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                            exception
                        )
                )
            }

            7 -> {
                val listener = firstArg as t_2
                listener.onGreatestScrollPercentageIncreased(intArg, secondArg as Bundle)
            }

            8 -> {
                val callback = firstArg as J.p_2
                callback.c(intArg, secondArg as G6.l_2)
            }

            9 -> {
                val callback = firstArg as J.p_2
                callback.b(intArg, secondArg as J.A_2)
            }

            10 -> {
                val controller = firstArg as K3.p_2
                val completer = secondArg as l0.i_2
                val interop = controller.b as n_2
                val active = controller.a
                // When inactive, state.c is reset to 0 under its lock and the completer fails.
                if (!active) {
                    val state = controller.c as k0_2
                    synchronized(state.a) { state.c = 0 }
                    completer.c(o_2("Camera is not active."))
                } else {
                    controller.b()
                    // No earlier exposure change may still be running.
                    z2_2.f(
                        "mRunningCompleter should be null when starting set a new exposure compensation value",
                        controller.e == null
                    )
                    z2_2.f(
                        "mRunningCaptureResultListener should be null when starting set a new exposure compensation value",
                        controller.f == null
                    )
                    val listener = j0_2(intArg, completer)
                    // The listener and completer are stored before the request is issued, so the
                    // capture result can find them.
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

            12 -> {
                val delegate = firstArg as m_2
                val device = secondArg as CameraCaptureSession
                val callback = delegate.b as CameraCaptureSession.CaptureCallback
                callback.onCaptureSequenceAborted(device, intArg)
            }

            else -> {
                val wrapper = firstArg as v_2
                val session = secondArg as CameraDevice
                val delegate = wrapper.b as CameraDevice.StateCallback
                // Opcodes 13 and above are treated as device errors, with intArg as the error
                // code.
                delegate.onError(session, intArg)
            }
        }
    }
}
