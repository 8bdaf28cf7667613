package app.live.capture;

import kotlin.jvm.functions.Function1;

/**
 * The container's room-entry gate, which the page drives (prepare, submit, painted, cancel of an
 * entry id). The active container registers one on SdkRuntime.roomEntryGate; ready gets the
 * action's Boolean outcome exactly once.
 */
public interface RoomEntryGate {
    void handle(String action, String entryId, Function1 ready);
}
