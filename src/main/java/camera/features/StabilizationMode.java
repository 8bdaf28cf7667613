package camera.features;

import Y3.A5_2;

/**
 * Video stabilization modes.
 */
public enum StabilizationMode {
    OFF,

    ON,

    PREVIEW;

    /**
     * Built once from values(), which lists OFF, ON, PREVIEW in declaration order.
     */
    private static final U6.a_2 ENTRIES = A5_2.a(values());

}
