/*
 * Pairs a payload with the room id and generation it was produced for. It passes the payload to a
 * caller-supplied function only if the binding the holder currently supplies has that same id and
 * generation; otherwise the payload is dropped and Unit is returned.
 */
package app.chatroom;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class BoundRoomCallback extends Lambda implements Function1 {

    public final EventSink holder;
    public final String roomId;
    public final long generation;
    public final Object payload;

    public BoundRoomCallback(EventSink holder, String roomId, long generation, Map payload) {
        super(1);
        this.holder = holder;
        this.roomId = roomId;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object __arg) {
        Function1 bound = (Function1) __arg;
        Intrinsics.checkNotNullParameter(bound, "bound");
        // Deliver only while the room binding still matches this room and generation.
        RoomBinding active = (RoomBinding) ((Function0) holder.generation).invoke();
        if (Intrinsics.areEqual(active.roomId, roomId) && active.generation == generation) {
            bound.invoke(payload);
        }
        return Unit.INSTANCE;
    }
}
