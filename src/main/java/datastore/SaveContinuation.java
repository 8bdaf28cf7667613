/*
 * Keeps the key, value, data, shared reference, store, result and step label of a suspended
 * updateData call on InitializerApi.
 */
package datastore;

/**
 * Suspension state for UpdateHandler.save.
 */
public final class SaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object key;
   public Object value;
   public Object data;
   public kotlin.jvm.internal.Ref.ObjectRef ref;
   public androidx.datastore.core.DataStoreImpl store;
   public Object result;
   public int label;
   public final androidx.datastore.core.InitializerApi owner;

   public SaveContinuation(androidx.datastore.core.InitializerApi owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks a resumption, so updateData, re-entered with a null transform,
      // continues from the saved label.
      this.label |= Integer.MIN_VALUE;
      return this.owner.updateData(null, this);
   }
}
