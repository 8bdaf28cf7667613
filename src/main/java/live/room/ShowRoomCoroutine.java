/*
 * Coroutine body that asks the coordinator's page controller to restore the recommend navigation,
 * passing true. invoke builds a fresh copy bound to the given continuation, runs it once and
 * returns Unit.
 */
package live.room;

import app.codec.CoroutineResultUtil;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ShowRoomCoroutine extends SuspendLambda implements Function2 {
   public final RoomCoordinator controller;

   public ShowRoomCoroutine(RoomCoordinator controller, Continuation completion) {
      super(2, completion);
      this.controller = controller;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ShowRoomCoroutine coroutine = (ShowRoomCoroutine)this.create((CoroutineScope)scope, (Continuation)completion);
      coroutine.invokeSuspend(Unit.INSTANCE);
      return Unit.INSTANCE;
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      return new ShowRoomCoroutine(this.controller, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the incoming result is a failure; invoke always passes Unit, so this path does
      // not fail from there.
      CoroutineResultUtil.throwOnFailure(result);
      this.controller.pageController.restoreRecommendNav(true);
      return Unit.INSTANCE;
   }
}
