package app.tasks

import io.flutter.plugin.common.MethodChannel

/** Answers a Flutter call with [value]; posted to the main thread so replies leave from there. */
class ResultTask(private val kind: Int, private val result: MethodChannel.Result, private val value: Any?) : Runnable {
    override fun run() {
        result.success(value)
    }
}
