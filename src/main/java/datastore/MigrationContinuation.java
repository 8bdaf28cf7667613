/*
 * Keeps the store, the held mutex, the result and the step label of a suspended runIfNeeded call
 * on a RunOnce.
 */
package datastore;

import androidx.datastore.core.RunOnce;

/**
 * Suspension state for StoreBackend.migrate.
 */
public final class MigrationContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public RunOnce store;
   public kotlinx.coroutines.sync.Mutex mutex;
   public Object result;
   public int label;
   public final RunOnce owner;

   public MigrationContinuation(RunOnce owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resumption, so runIfNeeded continues from the saved label.
      this.label |= Integer.MIN_VALUE;
      return this.owner.runIfNeeded(this);
   }
}
