/*
 * Runs a suspend block as the manager's active job. Under manager.lock it calls prepareRun and
 * then records the current coroutine's Job; the block runs outside the lock; afterwards the slot
 * is cleared, even on failure, unless a newer job has taken it.
 */
package app.domains

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

class ManagerJobScope {

    val manager: DomainManager

    val block: suspend () -> Any?

    val timeoutMs: Long

    constructor(m: DomainManager, r: suspend () -> Any?, timeoutMs: Long) {
        this.manager = m
        this.block = r
        this.timeoutMs = timeoutMs
    }

    suspend operator fun invoke(): Any? {
        // Needs a Job in the coroutine context; without one this throws before the lock is taken.
        val job = coroutineContext[Job]!!
        synchronized(manager.lock) {
            manager.prepareRun(timeoutMs)
            manager.activeJob = job
        }
        try {
            return block()
        } finally {
            // Only clear the slot if no newer job has replaced this one.
            synchronized(manager.lock) {
                if (manager.activeJob === job) {
                    manager.activeJob = null
                }
            }
        }
    }
}
