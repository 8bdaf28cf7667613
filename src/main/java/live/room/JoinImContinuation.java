/*
 * Holds the suspended state of the coordinator's joinIm call: the resumed result, a saved session
 * and the state-machine label. Resuming re-enters joinIm with this object and null or zero for the
 * other arguments.
 */
package live.room;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class JoinImContinuation extends ContinuationImpl {
   public Object result;
   public final RoomCoordinator controller;
   public LiveEnterSession session;
   public int label;

   public JoinImContinuation(RoomCoordinator controller, ContinuationImpl completion) {
      super(completion);
      this.controller = controller;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // the high bit marks this call as a resumption
      this.label |= Integer.MIN_VALUE;
      return this.controller.joinIm(null, 0, null, null, this);
   }
}
