/*
 * Keeps the store, result and step label of a suspended runIfNeeded call on a RunOnce.
 */
package datastore;

import androidx.datastore.core.RunOnce;

/**
 * Suspension state for StoreBackend.getData.
 */
public final class GetDataContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public RunOnce store;
   public Object result;
   public int label;
   public final RunOnce owner;

   public GetDataContinuation(RunOnce owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks a resumption, so the re-entered runIfNeeded continues from the
      // saved label.
      this.label |= Integer.MIN_VALUE;
      return this.owner.runIfNeeded(this);
   }
}
