package app.domains

import requests.ApiRequest

/**
 * Captures timeout and request so manager.executeRequest runs only when invoked.
 */
class ManagerCallWrapper {

    val manager: DomainManager

    val timeoutMs: Long

    val request: ApiRequest

    constructor(
        m: DomainManager,
        timeoutMs: Long,
        request: ApiRequest,
    ) {
        this.manager = m
        this.timeoutMs = timeoutMs
        this.request = request
    }

    suspend operator fun invoke(): Any? {
        return manager.executeRequest(timeoutMs, request)
    }
}
