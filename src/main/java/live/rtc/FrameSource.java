package live.rtc;

import Y3.A5_2;

public enum FrameSource {
    PHYSICAL_FIRST_FRAME,
    DECODING,
    REBIND_GUARD,
    SYNTHESIZED;

    /**
     * Built once from values() when the enum class loads.
     */
    private static final U6.a_2 $ENTRIES = A5_2.a(values());
}
