/*
 * Bundles an opcode, one int and two untyped objects into a Runnable so a deferred call can be
 * posted now and run later on whatever thread executes it. The constructors fix the opcode, and
 * the first one always sets it to 4. run switches on the opcode and casts firstArg and secondArg
 * to the types that branch expects, so a mismatched pairing fails with ClassCastException only
 * when the task runs. The branches cover remote-video binding, fragment dismissal, activity-result
 * delivery, scroll engagement signals and camera callbacks forwarded to wrapped delegates; 0, 1,
 * 10 and 11 throw, and any unmatched value falls to the device-error branch.
 */
package app.dispatch.camera

import androidx.activity.result.ActivityResultRegistry
import androidx.browser.customtabs.EngagementSignalsCallback
import androidx.camera.camera2.internal.compat.CameraCaptureSessionCompat
import androidx.camera.camera2.internal.compat.CameraDeviceCompat
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureFailure
import androidx.camera.core.impl.CameraCaptureResult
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

/**
 * Runnable that performs one of several deferred calls, chosen by [opcode],
 * with an int argument and up to two object arguments.
 */
class CameraDispatchTask : Runnable {
    /**
     * Selects the branch taken in run; it is set once at construction and never changes.
     */
    val opcode: Int
    /**
     * Its meaning depends only on opcode: a uid, request code, scroll percentage, capture id,
     * sequence id or camera error code.
     */
    val intArg: Int
    val firstArg: Any?
    val secondArg: Any?

    constructor(intArg: Int, fragment: LiveContainerFragment, token: String) {
        opcode = 4
        this.intArg = intArg
        firstArg = fragment
        secondArg = token
    }

    /**
     * This constructor and the next store the same fields and differ only in where the int sits
     * among the parameters; the caller must pass the opcode that matches the objects it supplies.
     */
    constructor(firstArg: Any?, intArg: Int, secondArg: Any?, opcode: Int) {
        this.opcode = opcode
        this.firstArg = firstArg
        this.intArg = intArg
        this.secondArg = secondArg
    }

    constructor(firstArg: Any?, secondArg: Any?, intArg: Int, opcode: Int) {
        this.opcode = opcode
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.intArg = intArg
    }

    override fun run() {
        when (opcode) {
            // Bundled-library bodies kept out of the build in CameraLibraryKinds.
            0, 1, 10, 11 -> throw IllegalArgumentException("CameraDispatchTask opcode $opcode is not built")

            // Acts only while this slot is still the one registered for its room, so a task left
            // over for a replaced slot does nothing; without a live engine the uid is recorded but
            // nothing is bound.
            2 -> {
                val owner = firstArg as WarmRoomRegistry
                val remote = secondArg as RtcSlot
                if (owner.slots[remote.roomId] === remote) {
                    remote.firstFrameUid = intArg
                    val engine = owner.engine
                    if (engine != null) {
                        owner.bindRemoteVideo(engine, remote, "preload_user_joined")
                        owner.onUserJoined(remote, intArg)
                    }
                }
            }

            // Ignored unless the controller still targets this uid and this view. A TextureView
            // with no size yet is measured and laid out with exact specs taken from the root view
            // or the fallback container; for example, a 1080x1920 container forces a 1080x1920
            // view at origin 0,0.
            3 -> {
                val controller = firstArg as RtcController
                val remote = secondArg as TextureView
                if (controller.remoteUid == intArg && controller.remoteView == remote) {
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
                    // Binding and removal of the pre-draw listener happen only once the view has a
                    // positive size and its surface is available; otherwise this task binds
                    // nothing.
                    if (remote.width > 0 && remote.height > 0 && remote.isAvailable) {
                        controller.bindCanvas(remote, intArg)
                        controller.removePreDraw()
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

            // Delivers a result that the contract produced synchronously, keyed by request code
            // intArg, so no activity is launched.
            5 -> {
                val registry = firstArg as ActivityResultRegistry
                val value = (secondArg as androidx.activity.result.contract.ActivityResultContract.SynchronousResult<*>).value
                registry.dispatchResult(intArg, value)
            }

            // Reports a failed IntentSender launch as a result with code 0 whose intent carries
            // the SendIntentException under the contract's extra key.
            6 -> {
                val registry = firstArg as ActivityResultRegistry
                val exception = secondArg as IntentSender.SendIntentException
                registry.dispatchResult(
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
                val listener = firstArg as EngagementSignalsCallback
                listener.onGreatestScrollPercentageIncreased(intArg, secondArg as Bundle)
            }

            8 -> {
                val callback = firstArg as CameraCaptureCallback
                callback.onCaptureCompleted(intArg, secondArg as CameraCaptureResult)
            }

            9 -> {
                val callback = firstArg as CameraCaptureCallback
                callback.onCaptureFailed(intArg, secondArg as CameraCaptureFailure)
            }

            // Forwards sequence-aborted to the callback held inside the executor wrapper, with
            // intArg as the sequence id.
            12 -> {
                val delegate = firstArg as CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper
                val device = secondArg as CameraCaptureSession
                val callback = delegate.mWrappedCallback as CameraCaptureSession.CaptureCallback
                callback.onCaptureSequenceAborted(device, intArg)
            }

            else -> {
                // Reached for opcode 13 and for any other value not matched above; it passes
                // intArg to the wrapped StateCallback as the device error code.
                val wrapper = firstArg as CameraDeviceCompat.StateCallbackExecutorWrapper
                val session = secondArg as CameraDevice
                val delegate = wrapper.mWrappedCallback as CameraDevice.StateCallback
                delegate.onError(session, intArg)
            }
        }
    }
}
