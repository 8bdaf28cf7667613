/*
 * Keeps the data, value, a serializable, a reference, a flag, a counter, the result and the step
 * label of a suspended writeData call.
 */
package datastore;

import java.io.Serializable;

/**
 * Suspension state for DataStoreImpl.writeData.
 */
public final class WriteDataContinuation extends T6.c_2 {
   public Object data;
   public Object value;
   public Serializable serializable;
   public b7.q_2 ref;
   public boolean flag;
   public int count;
   public Object result;
   public int label;
   public final DataStoreImpl owner;

   public WriteDataContinuation(DataStoreImpl owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Marks a resumption, then re-enters the static writeData with this object.
      this.label |= Integer.MIN_VALUE;
      return DataStoreImpl.writeData(this.owner, false, this);
   }
}
