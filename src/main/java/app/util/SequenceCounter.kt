package app.util

import java.util.concurrent.atomic.AtomicLong

/** A shared, only-growing sequence; callers take numbers from [counter]. */
class SequenceCounter {
    @JvmField val counter = AtomicLong(0L)
}
