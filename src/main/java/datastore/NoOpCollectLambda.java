package datastore;

import Y3.X4_2;

/**
 * Suspend function over a flow collector that does nothing.
 */
public final class NoOpCollectLambda extends T6.h_2 implements a7.p_2 {
   @Override
   public final Object d(Object collector, Object continuation) {
      o7.e_2 flowCollector = (o7.e_2) collector;
      // A fresh instance is built for every call, so no state is shared between collections.
      NoOpCollectLambda lambda = (NoOpCollectLambda) j((R6.d_2) continuation, flowCollector);
      N6.k unit = N6.k.a;
      lambda.m(unit);
      return unit;
   }

   @Override
   public final R6.d_2 j(R6.d_2 continuation, Object value) {
      return new NoOpCollectLambda(2, continuation);
   }

   /**
    * Ignores the collector and finishes at once with Unit, emitting nothing.
    */
   @Override
   public final Object m(Object result) {
      S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
      X4_2.b(result);
      return N6.k.a;
   }

   public NoOpCollectLambda(int arity, R6.d_2 continuation) {
      super(arity, continuation);
   }
}
