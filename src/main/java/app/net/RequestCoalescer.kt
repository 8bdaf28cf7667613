package app.net

import java.util.concurrent.ConcurrentHashMap

/** Requests in flight by key, so equal requests share one call; a finished call removes its own entry (CallbackDispatcher kind 1). */
class RequestCoalescer {
    @JvmField val inFlight = ConcurrentHashMap<String, Any?>()
}
