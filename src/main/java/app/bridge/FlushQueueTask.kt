package app.bridge

import app.domains.DomainRouter

class FlushQueueTask(private val dispatcher: DomainRouter) {
    /**
     * Same call as SyncQueueTask: flushes queued messages on the caller's context.
     */
    suspend fun run() = dispatcher.flushQueuedMessages()
}
