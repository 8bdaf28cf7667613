/*
 * No-argument function that reports whether a captured room session is still the live one. It
 * combines three checks: the auth session epoch, the coordinator's session reference, and the
 * generation for that room.
 */
package live.room;

import app.bridge.SdkRuntime;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionValidityCheck extends Lambda<Object> implements Function0<Object> {
    public SessionValidityCheck(long roomSessionId, RoomCoordinator coordinator, LiveEnterSession liveEnterSession, int generation) {
        super(0);
        this.roomSessionId = roomSessionId;
        this.coordinator = coordinator;
        this.session = liveEnterSession;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        boolean valid;
        long epoch = this.roomSessionId;
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        // The checks short-circuit left to right. Session identity uses ==, so an equal session
        // rebuilt by LiveEnterSession.copy already counts as changed.
        if (epoch == SdkRuntime.requireAuth().getSessionEpoch() && this.coordinator.session == this.session && this.coordinator.isCurrentGeneration(this.generation, this.session.roomId)) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    public final RoomCoordinator coordinator;

    public final long roomSessionId;

    public final LiveEnterSession session;

    public final int generation;
}
