/*
 * Forwards one IM event to SdkRuntime.forwardEvent under a name picked by kind. The binding,
 * generation and ImManager captured at construction go along with it. Kind 0 expects a RoomState
 * and converts it with toStateMap before sending it as im_state. Kinds 1 and 2 and any other value
 * expect a Map and send it as im_message, im_private and im_custom.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.chatroom.ImManager;
import app.chatroom.RoomState;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import java.util.Map;

public final class ImEventDispatcher extends Lambda implements Function1 {
    public final int kind;
    public final BridgeBinding binding;
    /**
     * Passed to forwardEvent unchanged. This class never compares it with anything itself.
     */
    public final long generation;
    public final ImManager im;

    public ImEventDispatcher(BridgeBinding binding, long generation, ImManager im, int i) {
        super(1);
        this.kind = i;
        this.binding = binding;
        this.generation = generation;
        this.im = im;
    }

    @Override
    public final Object invoke(Object object) {
        int n = this.kind;
        switch (n) {
            case 0: {
                RoomState roomState = (RoomState) object;
                // A null state throws here before anything is forwarded. The map branches below
                // behave the same way for a null map.
                Intrinsics.checkNotNullParameter(roomState, "state");
                Map map = SdkRuntime.toStateMap(roomState);
                SdkRuntime.forwardEvent(this.binding, this.generation, this.im, "im_state", map);
                return Unit.INSTANCE;
            }
            case 1: {
                Map map = (Map) object;
                Intrinsics.checkNotNullParameter(map, "data");
                SdkRuntime.forwardEvent(this.binding, this.generation, this.im, "im_message", map);
                return Unit.INSTANCE;
            }
            case 2: {
                Map map = (Map) object;
                Intrinsics.checkNotNullParameter(map, "data");
                SdkRuntime.forwardEvent(this.binding, this.generation, this.im, "im_private", map);
                return Unit.INSTANCE;
            }
            default: {
                Map map = (Map) object;
                Intrinsics.checkNotNullParameter(map, "data");
                SdkRuntime.forwardEvent(this.binding, this.generation, this.im, "im_custom", map);
                return Unit.INSTANCE;
            }
        }
    }
}
