package live.rtc;

/**
 * The renderer handle an {@link RtcSlot} can hold in its {@code renderer} field. Nothing in the
 * SDK sets or reads it; the type only keeps the slot's shape.
 */
public final class HostSearchContinuation {
}
