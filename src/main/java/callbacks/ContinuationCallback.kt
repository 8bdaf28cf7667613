package callbacks

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes a suspended request (DomainPool.sendRequest) from OkHttp's callback: with the body text
 * of a 2xx answer when [expectResult] is set (an error status fails with IOException), otherwise
 * with whether the answer was 2xx. A failed call resumes with its IOException.
 */
class ContinuationCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val expectResult: Boolean,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val result: Result<Any?> =
            response.use {
                when {
                    !expectResult -> Result.success(it.isSuccessful)
                    it.isSuccessful -> Result.success(it.body?.string())
                    else -> Result.failure(IOException("HTTP ${it.code}"))
                }
            }
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
