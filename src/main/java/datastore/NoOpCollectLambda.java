/*
 * Two-argument suspend lambda whose invoke builds a fresh instance, runs its body once with Unit
 * and returns Unit without ever suspending.
 */
package datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Suspend function over a flow collector that does nothing.
 */
public final class NoOpCollectLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   @Override
   public final Object invoke(Object collector, Object continuation) {
      kotlinx.coroutines.flow.FlowCollector flowCollector = (kotlinx.coroutines.flow.FlowCollector) collector;
      // The collector is passed to create but not stored, so the body never touches it.
      NoOpCollectLambda lambda = (NoOpCollectLambda) create(flowCollector, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      lambda.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      // Arity 2 matches the collector and continuation parameters.
      return new NoOpCollectLambda(2, continuation);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failure result is rethrown; any other result ends the body with Unit.
      ResultKt.throwOnFailure(result);
      return Unit.INSTANCE;
   }

   public NoOpCollectLambda(int arity, Continuation continuation) {
      super(arity, continuation);
   }
}
