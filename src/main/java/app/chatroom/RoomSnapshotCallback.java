/*
 * Logs each snapshot it is handed through ImManager and returns Unit, so it can serve as a Kotlin
 * one-argument callback.
 */
package app.chatroom;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

/** Logs each engine snapshot (debug logging only). */
public final class RoomSnapshotCallback extends Lambda implements Function1 {
    public final ImManager manager;

    public RoomSnapshotCallback(ImManager manager) {
        super(1);
        this.manager = manager;
    }

    @Override
    public Object invoke(Object snapshot) {
        // The argument is cast to ServerConfig only while debugging is on, so another type throws
        // only then.
        if (ImManager.debugEnabled) ImManager.logInfo("snapshot " + ImManager.toSnapshot((ServerConfig) snapshot));
        return Unit.INSTANCE;
    }
}
