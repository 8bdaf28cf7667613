package app.timing

/**
 * A time budget: a deadline read on the monotonic nanosecond clock, handed out in milliseconds
 * (the unit every caller passes to withTimeout and to the constructor).
 */
class Budget private constructor(private val deadlineNanos: Long) {
    constructor(timeoutMs: Long) : this(System.nanoTime() + timeoutMs.coerceAtLeast(0L) * 1_000_000L)

    /** Milliseconds left, never negative. */
    fun remainingMillis(): Long = ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)

    fun remaining(): Long = remainingMillis()

    fun remainingMs(): Long = remainingMillis()

    /** A budget ending [timeoutMs] from now, but never later than this one. */
    fun limitedTo(timeoutMs: Long): Budget = Budget(minOf(timeoutMs, remainingMillis()))
}
