package datastore

import app.domains.DomainRouter
import kotlin.coroutines.Continuation

/**
 * The router step AuthManager runs before every login (kind 1): when no API route is active
 * yet, run domain discovery first so the login has a domain to go to.
 */
class SuspendAction(
    private val router: DomainRouter,
    completion: Continuation<*>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (router.activeRoute.baseUrl.isBlank()) router.discoverInBackground()
    }
}
