/*
 * Keeps the current store, a counter, the result and the step label of a suspended awaitUpdate
 * call.
 */
package datastore;

/**
 * Suspension state for DataStoreImpl.awaitUpdate.
 */
public final class UpdateDataContinuation extends T6.c_2 {
   public DataStoreImpl currentStore;
   public int count;
   public Object result;
   public int label;
   public final DataStoreImpl owner;

   public UpdateDataContinuation(DataStoreImpl owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Marks a resumption before awaitUpdate is re-entered with this object.
      this.label |= Integer.MIN_VALUE;
      return this.owner.awaitUpdate(this);
   }
}
