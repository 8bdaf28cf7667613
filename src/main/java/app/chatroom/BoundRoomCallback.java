package app.chatroom;

import app.dispatch3.BindingProvider;

import java.util.Map;

/**
 * Wraps a callback so the payload is delivered only to the room binding that was current when this
 * object was created.
 */
public final class BoundRoomCallback extends b7.i_2 implements a7.l_2 {

    public final LastSnapshot holder;
    public final String roomId;
    public final long generation;
    public final Object payload;

    public BoundRoomCallback(LastSnapshot holder, String roomId, long generation, Map payload) {
        super(1);
        this.holder = holder;
        this.roomId = roomId;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object __arg) {
        a7.l_2 bound = (a7.l_2) __arg;
        b7.h_2.f(bound, "bound");
        // Deliver only while the room binding still matches this room and generation.
        RoomBinding active = (RoomBinding) ((BindingProvider) holder.generation).invoke();
        if (b7.h_2.a(active.roomId, roomId) && active.generation == generation) {
            bound.invoke(payload);
        }
        return N6.k.a;
    }
}
