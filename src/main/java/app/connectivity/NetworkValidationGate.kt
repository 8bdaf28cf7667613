package app.connectivity

import java.util.concurrent.CountDownLatch

/** Whether the default network is validated, and the latch that HTTP work waits on until it is. */
class ValidationState(
    @JvmField val validated: Boolean,
    @JvmField val latch: CountDownLatch,
)

/**
 * Holds HTTP work back until the default network is validated. SdkRuntime.onNetworkChanged
 * closes it (a fresh latch); the network callback opens it again.
 */
class NetworkValidationGate(validated: Boolean) {
    @Volatile
    @JvmField
    var state = ValidationState(validated, CountDownLatch(if (validated) 0 else 1))

    /** Opens the gate; true when it was closed, so the caller resumes paused work once. */
    fun release(): Boolean = synchronized(this) {
        val current = state
        if (current.validated) return false
        state = ValidationState(true, current.latch)
        current.latch.countDown()
        true
    }

    /** Same as [release]. */
    fun open(): Boolean = release()
}
