/*
 * Holds the mutex, lock flag, result and step label of a suspended call, so it can be resumed.
 */
package datastore;

/**
 * Suspension state for StoreControl.close.
 */
public final class CloseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public kotlinx.coroutines.sync.Mutex mutex;
   public boolean locked;
   public Object result;
   public int label;
   public final androidx.datastore.core.SingleProcessCoordinator owner;

   public CloseContinuation(androidx.datastore.core.SingleProcessCoordinator owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks this object as a resumption, so the re-entered tryLock reuses
      // its saved state instead of starting fresh.
      this.label |= Integer.MIN_VALUE;
      return this.owner.tryLock(null, this);
   }
}
