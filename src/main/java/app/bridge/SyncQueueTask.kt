package app.bridge

import app.domains.DomainRouter

class SyncQueueTask(private val dispatcher: DomainRouter) {
    /**
     * Same call as FlushQueueTask: flushes queued messages on the caller's context.
     */
    suspend fun run() = dispatcher.flushQueuedMessages()
}
