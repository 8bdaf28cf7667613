package widget

import android.os.Handler
import android.os.Looper
import version.VersionInfo

/**
 * Watches one page load of the container's WebView: a load not finished [TIMEOUT_MS] after it
 * started, a main-frame error, or a JS readiness probe that never succeeds fails it. Each started
 * load raises [generation], which makes the tasks of older loads stale.
 */
class PageLoadGuard(
    @JvmField val versionProvider: () -> VersionInfo,
    @JvmField val onRetry: () -> Unit,
    /** Runs the JS readiness probe; the callback gets true once the page's app is mounted. */
    @JvmField val onTimeout: (Function1<*, *>) -> Unit,
    private val onFinish: (Boolean) -> Unit,
) {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField var generation = 0
    @JvmField var key = ""
    @JvmField var done = false
    @JvmField var indexPageSeen = false

    /** The same flag as [done], under the name the WebView client uses. */
    var finished: Boolean
        get() = done
        set(value) {
            done = value
        }

    /** Reports the outcome: true shows the error view, false hides it. */
    fun finish(failed: Boolean) = onFinish(failed)

    /** Fails the current load once. */
    fun fail() {
        if (done) return
        done = true
        handler.removeCallbacksAndMessages(null)
        finish(true)
    }

    /** Fails the load of [generation] if it is still current and unfinished. */
    class TimeoutTask(private val generation: Int, private val guard: PageLoadGuard) : Runnable {
        override fun run() {
            if (generation == guard.generation && !guard.done) guard.fail()
        }
    }

    companion object {
        const val TIMEOUT_MS = 15_000L

        /** A URL without its query and fragment; null gives "". */
        @JvmStatic
        fun keyOf(url: String?): String = url.orEmpty().substringBefore('#').substringBefore('?')
    }
}
