/*
 * Packs a receiver, three untyped arguments and an opcode into a Runnable so work can be posted to
 * an executor or handler and run later. run switches on the opcode and casts each slot to the
 * types that branch needs, so the creator must pair each opcode with matching objects or the task
 * fails with ClassCastException when it runs. The branches cover image capture, a chat history
 * fetch, room-entry coordination for a live fragment, a snapshot timeout, call-control commands,
 * image compression, media load events, method-channel errors and camera capture callbacks.
 * Compression posts its reply as a further task through the plugin's main handler, either a
 * ResultTask or a DispatchTask with opcode 10.
 */
package app.dispatch2

import androidx.camera.core.ImageCapture
import androidx.camera.camera2.internal.compat.CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import app.chatroom.ChatCallback
import app.chatroom.RoomHistoryFetcher
import app.chatroom.ChatRenderTask
import app.chatroom.ImManager
import app.chatroom.CaptureHost
import app.image.ImageCompressorPlugin
import app.live.capture.PendingEntry
import app.domains.CallbackDispatcher
import app.logging.BridgeLogger
import app.tasks.ResultTask
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.torlano.TorlanoCallActivity
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Runnable that performs one of several deferred calls, chosen by [opcode],
 * on the objects it was created with.
 */
class DispatchTask(
    val receiver: Any?,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val opcode: Int
) : Runnable {

    override fun run() {
        when (opcode) {
            // Hands the output options, executor and saved-image callback from slots one to three
            // directly to takePicture.
            0 -> {
                (receiver as ImageCapture).takePicture(firstArg as ImageCapture.OutputFileOptions, secondArg as Executor, thirdArg as ImageCapture.OnImageSavedCallback)
            }

            // Does nothing once the fetcher is disposed. A null return from submit makes the
            // callback receive -1 at once; otherwise the callback travels inside the queued render
            // task.
            1 -> {
                val initializer = receiver as RoomHistoryFetcher
                val callback = firstArg as ChatCallback
                val appKey = secondArg as String
                val manager = thirdArg as ImManager
                if (!initializer.disposed.get() &&
                    initializer.fetchingHistory.submit(ChatRenderTask(appKey, callback, manager, 0)) == null
                ) {
                    callback.onResult(-1)
                }
            }

            2 -> {
                val fragment = receiver as LiveContainerFragment
                @Suppress("UNCHECKED_CAST")
                val ready = firstArg as (Boolean) -> Unit
                val action = secondArg as String
                val entryId = thirdArg as String
                // A detached fragment, views that are not ready, or an unknown action all report
                // false; each known action returns before the trailing ready(false).
                if (fragment.isAdded && fragment.viewsReady) {
                    when (action) {
                        "cancel" -> {
                            fragment.cancelPendingRoomEntry(entryId)
                            ready(true)
                            return
                        }

                        "submit" -> {
                            // Only the first submit for the matching, not-yet-submitted entry
                            // reports true; a repeat or a different id reports false, so each
                            // entry is reported submitted at most once.
                            val pending = fragment.roomEntryPresentation.pending
                            var submitted = false
                            if (pending != null && pending.entryId == entryId && !pending.submitted) {
                                submitted = true
                                pending.submitted = true
                            }
                            ready(submitted)
                            return
                        }

                        "painted" -> {
                            val pending = fragment.roomEntryPresentation.pending
                            // With no pending entry the safe call yields null, and since entryId
                            // is a non-null String, matches is then false.
                            val matches = pending?.entryId == entryId
                            if (matches) {
                                fragment.secondaryWindowTransition?.reveal(fragment.webView)
                            }
                            ready(matches)
                            return
                        }

                        "prepare" -> {
                            // Starts a new entry only outside room mode, for a non-blank id and
                            // when none is pending. ready is then handed to a CallbackDispatcher
                            // with opcode 3 instead of being called here, and every other case
                            // answers false.
                            if (!fragment.isInRoomMode()) {
                                val presentation = fragment.roomEntryPresentation
                                if (!entryId.isBlank() && presentation.pending == null) {
                                    presentation.pending = PendingEntry(entryId)
                                    fragment.prepareSecondaryPresentation(
                                        "room",
                                        CallbackDispatcher(fragment, entryId, ready, 3)
                                    )
                                    return
                                }
                            }
                            ready(false)
                            return
                        }
                    }
                    ready(false)
                } else {
                    ready(false)
                }
            }

            // Runs when the snapshot wait expires: it logs a warning and finishes the capture
            // through the shared flag and snapshot reference, passing null as the last argument.
            3 -> {
                val finishedFlag = receiver as kotlin.jvm.internal.Ref.BooleanRef
                val capture = firstArg as CaptureHost
                val snapshotRef = secondArg as kotlin.jvm.internal.Ref.ObjectRef<Any?>
                @Suppress("UNCHECKED_CAST")
                val done = thirdArg as (Any?) -> Unit
                BridgeLogger.warn("WindowSnapshotCapture", "Snapshot timed out; using opaque cover", null)
                CaptureHost.finishCapture(finishedFlag, capture, snapshotRef, done, null)
            }

            // Runs the named call action, then replies with code 0, "ok" and the session's current
            // state. An unknown action throws, so the catch replies with code 400 and the
            // exception message, or the fixed fallback text when the message is null.
            4 -> {
                val action = receiver as String
                val activity = firstArg as TorlanoCallActivity
                val params = secondArg as JSONObject
                val callback = thirdArg as (Int, String, Any?) -> Any?
                try {
                    when (action) {
                        "call_getState" -> {
                            activity.stateRequested = true
                            activity.bridge.emitEvent("system_insets", activity.systemInsets)
                        }

                        "call_control" -> {
                            activity.session.setControl(params.optString("control"), params.optBoolean("value"))
                        }

                        "call_refresh" -> {
                            activity.session.refresh()
                        }

                        "call_hangup" -> {
                            activity.session.hangup("")
                        }

                        "call_close" -> {
                            // Closing finishes the activity only once the session has ended;
                            // otherwise it hangs up and leaves the activity open.
                            if (activity.session.isEnded()) {
                                activity.finish()
                            } else {
                                activity.session.hangup("")
                            }
                        }

                        else -> throw IllegalStateException("\u4e0d\u652f\u6301\u7684\u901a\u8bdd\u64cd\u4f5c")
                    }
                    callback(0, "ok", activity.session.currentState())
                } catch (error: Exception) {
                    callback(400, error.message ?: "\u901a\u8bdd\u64cd\u4f5c\u5931\u8d25", null)
                }
            }

            // Decoding and compression run on this task's thread, and only the reply goes through
            // the plugin's main handler. Missing arguments default to 1920x1080 at quality 85; for
            // example, a call passing only maxWidth 800 compresses to at most 800x1080 at quality
            // 85.
            5 -> {
                val bytes = receiver as ByteArray
                val handler = (firstArg as ImageCompressorPlugin).mainHandler as Handler
                val call = secondArg as MethodCall
                val result = thirdArg as MethodChannel.Result
                try {
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw IllegalStateException("Unable to decode image")
                    val maxWidth = call.argument<Int>("maxWidth") ?: 1920
                    val maxHeight = call.argument<Int>("maxHeight") ?: 1080
                    val quality = call.argument<Int>("quality") ?: 85
                    val compressed = ImageCompressorPlugin.compress(bitmap, maxWidth, maxHeight, quality)
                    handler.post(ResultTask(0, result, compressed))
                } catch (error: Exception) {
                    // Any failure, including bytes that fail to decode, is posted as opcode 10
                    // with the code IMAGE_COMPRESSION_ERROR and the exception message, or a fixed
                    // message when the exception has none.
                    val message = error.message ?: "Image compression failed"
                    handler.post(DispatchTask(result, "IMAGE_COMPRESSION_ERROR", message, null, 10))
                }
            }

            // The receiver supplies the window index and media period id, and firstArg is the
            // listener that receives the load-start event.
            6 -> {
                val dispatcher = receiver as androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher
                val eventInfo = secondArg as androidx.media3.exoplayer.source.LoadEventInfo
                val eventData = thirdArg as androidx.media3.exoplayer.source.MediaLoadData
                val index = dispatcher.windowIndex
                (firstArg as androidx.media3.exoplayer.source.MediaSourceEventListener).onLoadStarted(index, dispatcher.mediaPeriodId, eventInfo, eventData)
            }

            // The Agora Chat SDK's own lambda bodies, kept out of the build in DispatchLibraryKinds.
            7, 8, 9 -> throw IllegalArgumentException("DispatchTask opcode $opcode is not built")

            // Target of the error reply posted by opcode 5: code, message and details go straight
            // to the method-channel result.
            10 -> {
                (receiver as MethodChannel.Result)
                    .error(
                        firstArg as String,
                        secondArg as String,
                        thirdArg
                    )
            }

            // Opcodes 11, 12 and the fallback all unwrap the same executor wrapper and forward to
            // its wrapped CaptureCallback; they differ only in which callback they call and the
            // type of the last argument.
            11 -> {
                val wrapper = receiver as CaptureCallbackExecutorWrapper
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                val result = thirdArg as TotalCaptureResult
                (wrapper.mWrappedCallback as CameraCaptureSession.CaptureCallback).onCaptureCompleted(session, request, result)
            }

            12 -> {
                val wrapper = receiver as CaptureCallbackExecutorWrapper
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                val result = thirdArg as CaptureResult
                (wrapper.mWrappedCallback as CameraCaptureSession.CaptureCallback).onCaptureProgressed(session, request, result)
            }

            else -> {
                // Every opcode outside 0 to 12 reaches this branch and is treated as a capture
                // failure.
                val wrapper = receiver as CaptureCallbackExecutorWrapper
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                val failure = thirdArg as CaptureFailure
                (wrapper.mWrappedCallback as CameraCaptureSession.CaptureCallback).onCaptureFailed(session, request, failure)
            }
        }
    }
}
