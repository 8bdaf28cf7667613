package app.scanner

import java.util.concurrent.CancellationException

/**
 * Cancellation handle of one API request (also the value the bridge keeps for `http_cancel`).
 * [cancel] marks it and runs the action the transport attached, so a request in flight is aborted;
 * the checks throw [CancellationException] once it is cancelled.
 */
class RequestListener {
    @Volatile
    var isCancelled = false
        private set

    private var onCancel: (() -> Unit)? = null

    /** Runs [action] on [cancel]; at once if already cancelled. */
    fun attach(action: () -> Unit) {
        synchronized(this) {
            if (!isCancelled) {
                onCancel = action
                return
            }
        }
        action()
    }

    fun cancel() {
        val action =
            synchronized(this) {
                if (isCancelled) return
                isCancelled = true
                onCancel.also { onCancel = null }
            }
        action?.invoke()
    }

    fun ensureActive() {
        if (isCancelled) throw CancellationException("request cancelled")
    }

    fun checkReady() = ensureActive()

    fun checkNotCancelled() = ensureActive()
}
