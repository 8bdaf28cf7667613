/*
 * Keeps the reference, result and label of a suspended DataStoreImpl.initialize call.
 */
package datastore;

/**
 * Suspension state for DataStoreImpl.initialize.
 */
public final class InitContinuation extends T6.c_2 {
   public b7.o_2 ref;
   public Object result;
   public int label;
   public final DataStoreImpl owner;

   public InitContinuation(DataStoreImpl owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // The sign bit marks a resumption of initialize, which is re-entered with this object as its
      // continuation.
      this.label |= Integer.MIN_VALUE;
      return this.owner.initialize(null, false, this);
   }
}
