/*
 * Turns an OkHttp asynchronous call into a suspending check of whether the response status was
 * successful. The wrapped client's target is cast to OkHttpClient and the call is enqueued.
 * Cancelling the coroutine cancels the call, and a network failure resumes with its IOException.
 */
package app.domains

import app.bridge.adapters.LiveRoomController
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AssetProbeCoroutine(
    private val client: LiveRoomController,
    private val request: Request,
) {
    suspend fun run(): Boolean {
        val client = client.target as OkHttpClient
        val call = client.newCall(request)
        return suspendCancellableCoroutine<Boolean> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The response is closed right after its status is read, so its connection
                        // is released; the body is never read.
                        response.use { cont.resume(it.isSuccessful) }
                    }
                },
            )
        }
    }
}
