package app.util

import kotlinx.coroutines.CompletableDeferred

/** Kind 1: hands the first result to [deferred] (later ones are ignored), e.g. the first healthy domain snapshot. */
class ResultCallback(
    private val kind: Int,
    private val deferred: CompletableDeferred<*>,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        (deferred as CompletableDeferred<Any?>).complete(value)
    }
}
