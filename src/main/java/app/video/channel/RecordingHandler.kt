/*
 * Runs one channel message against a Recording. The first element of the message list is the
 * recording, and the action fixed at construction decides whether it is closed directly or passed
 * to the controller's start or stop. The result is packed into a list, either a single null on
 * success or a three-item error list for any Throwable, and that list is passed to reply.i.
 */
package app.video.channel

import A.h_2
import C6.b_2
import androidx.camera.video.Recording

/** Handles channel messages for a [Recording]; [action] selects which operation runs. */
internal class RecordingHandler(
  private val binding: RecordingController,
  private val action: Int
) : b_2<Any> {
  override fun g(message: Any?, reply: h_2<Any?>) {
    // Action 0 and any value other than 1 or 2 both close the recording; 1 starts it and 2 stops
    // it through the controller.
    when (action) {
        0 -> {
            // The cast and index sit outside the try, so a message that is not a list, an empty
            // list or a non-Recording first element throws out of g instead of becoming an error
            // reply.
            val instanceArg = (message as List<Any?>)[0] as Recording
            var wrapped: List<Any?>
            try {
                instanceArg.close()
                // A one-element list holding null marks success, so the receiver can tell it apart
                // from the three-element error form.
                wrapped = listOf(null)
            } catch (exception: Throwable) {
                // A CodedException keeps its code, message and details in that order; for example,
                // code "E1", message "busy" and null details give ["E1", "busy", null].
                if (exception is CodedException) {
                    val parameters: Array<Any?> = arrayOfNulls<Any>(3)
                    parameters[0] = exception.code
                    parameters[1] = exception.message
                    parameters[2] = exception.details
                    wrapped = listOf(*parameters)
                } else {
                    // Other throwables use the simple class name as the code and toString as the
                    // message, with the cause and Android stack trace in the third slot, e.g.
                    // ["IllegalStateException", its toString, "Cause: null, Stacktrace: ..."].
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(
                            exception
                        )
                    )
                }
            }
            // Reached after either branch, so success and failure share one reply path.
            reply.i(wrapped)
        }

        1 -> {
            val instanceArg = (message as List<Any?>)[0] as Recording
            var wrapped: List<Any?>
            try {
                // Failures thrown by the controller are wrapped the same way as close failures.
                binding.start(instanceArg)
                wrapped = listOf(null)
            } catch (exception: Throwable) {
                if (exception is CodedException) {
                    val parameters: Array<Any?> = arrayOfNulls<Any>(3)
                    parameters[0] = exception.code
                    parameters[1] = exception.message
                    parameters[2] = exception.details
                    wrapped = listOf(*parameters)
                } else {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(
                            exception
                        )
                    )
                }
            }
            reply.i(wrapped)
        }

        2 -> {
            val instanceArg = (message as List<Any?>)[0] as Recording
            var wrapped: List<Any?>
            try {
                binding.stop(instanceArg)
                wrapped = listOf(null)
            } catch (exception: Throwable) {
                if (exception is CodedException) {
                    val parameters: Array<Any?> = arrayOfNulls<Any>(3)
                    parameters[0] = exception.code
                    parameters[1] = exception.message
                    parameters[2] = exception.details
                    wrapped = listOf(*parameters)
                } else {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(
                            exception
                        )
                    )
                }
            }
            reply.i(wrapped)
        }

        else -> {
            // Unmatched action values fall back to closing, the same operation as action 0.
            val instanceArg = (message as List<Any?>)[0] as Recording
            var wrapped: List<Any?>
            try {
                instanceArg.close()
                wrapped = listOf(null)
            } catch (exception: Throwable) {
                if (exception is CodedException) {
                    val parameters: Array<Any?> = arrayOfNulls<Any>(3)
                    parameters[0] = exception.code
                    parameters[1] = exception.message
                    parameters[2] = exception.details
                    wrapped = listOf(*parameters)
                } else {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(
                            exception
                        )
                    )
                }
            }
            reply.i(wrapped)
        }
    }
  }
}
