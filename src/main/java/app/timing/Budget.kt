package app.timing

/**
 * A time budget of [timeoutMs] from its creation: the deadline is kept on the monotonic
 * nanosecond clock and handed out in milliseconds (the unit of the constructor and of withTimeout).
 */
class Budget(timeoutMs: Long) {
    private val deadlineNanos = System.nanoTime() + timeoutMs.coerceAtLeast(0L) * 1_000_000L

    /** Milliseconds left, never negative. */
    fun remainingMillis(): Long = ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)

    fun remaining(): Long = remainingMillis()

    fun remainingMs(): Long = remainingMillis()

    /** A budget ending [timeoutMs] from now, but never later than this one. */
    fun limitedTo(timeoutMs: Long): Budget = Budget(minOf(timeoutMs, remainingMillis()))
}
