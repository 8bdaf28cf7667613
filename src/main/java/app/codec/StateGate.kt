package app.codec

import live.rtc.FrameSource

/**
 * Decides whether a first-frame signal from a given source may be reported for a slot. A physical
 * first frame always counts; the derived sources (decoding state, rebind guard, synthesized) count
 * only while the slot still waits for its first frame.
 */
object StateGate {
    @JvmStatic
    fun allows(source: FrameSource, awaitingFirstFrame: Boolean): Boolean =
        source == FrameSource.PHYSICAL_FIRST_FRAME || awaitingFirstFrame
}
