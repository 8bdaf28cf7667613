/*
 * Bundles one queued update: its transform, a completable deferred, a State and the caller's
 * coroutine context.
 */
package datastore;

public final class UpdateRequest {
   public final kotlin.coroutines.jvm.internal.SuspendLambda context;
   public final kotlinx.coroutines.CompletableDeferred channel;
   public final androidx.datastore.core.State message;
   public final kotlin.coroutines.CoroutineContext callerContext;

   public UpdateRequest(kotlin.jvm.functions.Function2 transform, kotlinx.coroutines.CompletableDeferred channel, androidx.datastore.core.State message, kotlin.coroutines.CoroutineContext callerContext) {
      // Only the caller context is null-checked; the transform, the deferred and the state may all
      // be null.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callerContext, "callerContext");
      // The transform is kept after a cast to SuspendLambda, so any other Function2 throws
      // ClassCastException here.
      this.context = (kotlin.coroutines.jvm.internal.SuspendLambda) transform;
      this.channel = channel;
      this.message = message;
      this.callerContext = callerContext;
   }
}
