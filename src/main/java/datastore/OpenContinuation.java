/*
 * Keeps the data, the held mutex, the result and the step label of a suspended call, so it can
 * resume after waiting.
 */
package datastore;

/**
 * Suspension state for StoreControl.open.
 */
public final class OpenContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object data;
   public kotlinx.coroutines.sync.Mutex mutex;
   public Object result;
   public int label;
   public final androidx.datastore.core.SingleProcessCoordinator owner;

   public OpenContinuation(androidx.datastore.core.SingleProcessCoordinator owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resumption, so the re-entered lock call reuses this saved state.
      this.label |= Integer.MIN_VALUE;
      return this.owner.lock(null, this);
   }
}
