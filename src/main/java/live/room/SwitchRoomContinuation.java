/*
 * Holds the suspended state of the coordinator's switchRoom call: the resumed result, a saved
 * coordinator, a room id and the state-machine label. Resuming re-enters switchRoom with a null
 * argument and this object.
 */
package live.room;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SwitchRoomContinuation extends ContinuationImpl {
   public Object result;
   public final RoomCoordinator controller;
   public RoomCoordinator room;
   public int label;
   public String roomId;

   public SwitchRoomContinuation(RoomCoordinator controller, ContinuationImpl completion) {
      super(completion);
      this.controller = controller;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // the high bit marks this call as a resumption
      this.label |= Integer.MIN_VALUE;
      return this.controller.switchRoom(null, this);
   }
}
