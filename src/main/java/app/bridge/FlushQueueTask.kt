package app.bridge

import app.domains.DomainRouter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class FlushQueueTask(private val dispatcher: DomainRouter) : suspend (CoroutineScope) -> Unit {
    /** Java runs the task as a coroutine block; the completion it passes is not used. */
    constructor(dispatcher: DomainRouter, completion: Continuation<*>?) : this(dispatcher)

    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    /**
     * Same call as SyncQueueTask: flushes queued messages on the caller's context.
     */
    suspend fun run() = dispatcher.flushQueuedMessages()
}
