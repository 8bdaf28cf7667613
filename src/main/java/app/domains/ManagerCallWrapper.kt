/*
 * Binds a DomainManager.executeRequest call, with its timeout and Budget, into a no-argument
 * suspend function usable where a suspend () -> Any? block is expected.
 */
package app.domains

import app.timing.Budget

class ManagerCallWrapper : suspend () -> Any? {

    val manager: DomainManager

    val timeoutMs: Long

    val request: Budget

    constructor(
        m: DomainManager,
        timeoutMs: Long,
        request: Budget,
    ) {
        this.manager = m
        this.timeoutMs = timeoutMs
        this.request = request
    }

    override suspend fun invoke(): Any? {
        return manager.executeRequest(timeoutMs, request)
    }
}
