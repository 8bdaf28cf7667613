package callstate;

import kotlin.jvm.functions.Function1;

/**
 * Uid guard of the 1:1 call's remote video: the first remote uid seen is tracked (callers set
 * {@link #trackedUid}), and whether that peer's video is off is passed to the callback only when it
 * changes.
 */
public final class RemoteVideoTracker {
    public Integer trackedUid;
    public boolean muted;
    private final Function1 onChange;

    public RemoteVideoTracker(Function1 onChange) {
        this.onChange = onChange;
    }

    public final void setMuted(boolean value) {
        if (muted == value) {
            return;
        }
        muted = value;
        onChange.invoke(Boolean.valueOf(value));
    }

    public final void markVideoOff(boolean value) {
        setMuted(value);
    }
}
