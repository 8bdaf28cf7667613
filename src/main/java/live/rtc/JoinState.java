package live.rtc;

import Y3.A5_2;

public enum JoinState {
    JOINING,
    JOINED,
    LEAVING;

    /**
     * Built once from values() when the enum class loads.
     */
    private static final U6.a_2 $ENTRIES = A5_2.a(values());
}
