/*
 * Keeps the store, the last message, the stale flag, the result and the step label of a suspended
 * readData call.
 */
package datastore;

/**
 * Suspension state for DataStoreImpl.readData.
 */
public final class ReadDataContinuation extends T6.c_2 {
   public DataStoreImpl store;
   public Message message;
   public boolean stale;
   public Object result;
   public int label;
   public final DataStoreImpl owner;

   public ReadDataContinuation(DataStoreImpl owner, R6.d_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Marks a resumption and re-enters the static readData with this object.
      this.label |= Integer.MIN_VALUE;
      return DataStoreImpl.readData(this.owner, false, this);
   }
}
