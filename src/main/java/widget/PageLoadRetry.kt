package widget

import app.bridge.TaskCallback

/** Runs the readiness probe of [generation] again, if that load is still current and unfinished. */
class PageLoadRetry(private val guard: PageLoadGuard, private val generation: Int) : Runnable {
    override fun run() {
        if (generation == guard.generation && !guard.done) {
            guard.onTimeout(TaskCallback(generation, guard))
        }
    }
}
