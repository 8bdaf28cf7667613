package app.bridge

import app.domains.DomainRouter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class SyncQueueTask(private val dispatcher: DomainRouter) : suspend (CoroutineScope) -> Unit {
    /** Java runs the task as a blocking coroutine block, passing a completion that is ignored. */
    constructor(dispatcher: DomainRouter, completion: Continuation<*>?) : this(dispatcher)

    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    /**
     * Same call as FlushQueueTask: flushes queued messages on the caller's context.
     */
    suspend fun run() = dispatcher.flushQueuedMessages()
}
