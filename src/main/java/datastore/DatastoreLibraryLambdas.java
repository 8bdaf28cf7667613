/*
 * Picks one callback body by kind and runs it against target, first and second, cast to the types
 * that branch expects. dispatchLambdaInvoke records a store's completion cause and closes its
 * connection, launches a UrlTask for a url in a scope, or posts a number to a Handler as a
 * ValueRunnable. actionLambdaInvoke forwards a completion cause to the DispatchLambda in first,
 * then takes elements one at a time from the StoreBackend's message queue in second, completing
 * each UpdateRequest's channel with a failure. Action kinds other than 0 throw
 * IllegalArgumentException.
 */
package datastore;

// Not compiled: pom.xml keeps this file in <excluded.sources>. It holds, unchanged, the bodies of
// R8-merged lambdas that decompilation put into DispatchLambda and ActionLambda but that no project
// code constructs: library internals (the androidx.datastore-core actor and DataStoreImpl teardown,
// which reach private kotlinx.coroutines channel internals) and two bodies whose owners are not in
// the project (UrlTask, the o7.k handler holder). Those kinds now throw IllegalArgumentException.

import app.handler.ValueRunnable;
import app.url.UrlTask;
import connection.StorageConnection;
import backend.StoreBackend;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import l7.C0_2;
import l7.k0_2;
import l7.s0_2;
import android.os.Handler;

final class DatastoreLibraryLambdas {
   int kind;
   Object target;
   Object first;
   Object second;

   /** datastore.DispatchLambda kinds 0 (DataStoreImpl write-actor completion), 6 and the default branch. */
   Object dispatchLambdaInvoke(Object o) {
      switch (this.kind) {
         case 0:
            {
               Throwable cause = (Throwable) o;
               DataStoreImpl store = (DataStoreImpl) target;
               // A null cause leaves state alone, so a FinalState is only stored when the
               // completion carries a Throwable.
               if (cause != null) {
                  store.state.m(new FinalState(cause));
               }
               // getValue() is reached only when this check passes, so the connection is neither
               // fetched nor closed otherwise.
               if (store.lazyConnection.b != N6.j_2.a) {
                  ((StorageConnection) store.lazyConnection.getValue()).close();
               }
               return N6.k.a;
            }
         case 6:
            {
               String url = (String) o;
               b7.h_2.f(url, "url");
               l7.y_2 scope = (l7.y_2) target;
               s7.f_2 dispatcher = l7.K_2.a;
               return l7.B_2.c(scope, s7.e_2.c, null, new UrlTask(url, null), 2);
            }
         default:
            {
               // Every kind other than 0 and 6 lands here, so o must be a Number and receiver.b a
               // Handler, or the casts throw ClassCastException.
               double value = ((Number) o).doubleValue();
               o7.k receiver = (o7.k) target;
               ((Handler) receiver.b).post(new ValueRunnable(receiver, value));
               return N6.k.a;
            }
      }
   }

   /** datastore.ActionLambda kind 0: SimpleActor completion (close the queue, fail undelivered updates). */
   Object actionLambdaInvoke(Object o) {
      switch (this.kind) {
         case 0:
            {
               N6.k unit = N6.k.a;
               Throwable cause = (Throwable) o;
               ((DispatchLambda) this.first).invoke(cause);
               n7.c_2 queue = (n7.c_2) ((StoreBackend) second).messageQueue;
               queue.g(cause, false);
               N6.k handled;
               // Drain every queued request and fail it with the closing cause.
               do {
                  queue.getClass();
                  Object element = n7.j_2.a;
                  AtomicLongFieldUpdater receivers = n7.c_2.c;
                  long receiveIndex = receivers.get(queue);
                  AtomicLongFieldUpdater senders = n7.c_2.b;
                  long sendIndex = senders.get(queue);
                  // The segment walk runs only when the receive index is below the send index with
                  // its top four bits masked off; for example sendIndex (1L << 60) | 5 masks to 5,
                  // so receiveIndex 3 enters the walk.
                  if (queue.r(sendIndex, true)) {
                     Throwable closeCause = queue.m();
                     element = new n7.h_2(closeCause);
                  } else if (receiveIndex < (sendIndex & 0xfffffffffffffffL)) {
                     E3.c_2 waiter = n7.e_2.k;
                     n7.k segment = (n7.k) n7.c_2.g.get(queue);
                     while (true) {
                        if (queue.r(senders.get(queue), true)) {
                           Throwable closeCause = queue.m();
                           element = new n7.h_2(closeCause);
                           break;
                        }
                        // getAndIncrement claims the index even if the pass retries, so each retry
                        // moves to a new index.
                        long index = receivers.getAndIncrement(queue);
                        long segmentSize = n7.e_2.b;
                        // If segmentSize were 32, index 70 gives segment 2 and cell 6.
                        long segmentId = index / segmentSize;
                        int cell = (int) (index % segmentSize);
                        long currentId = segment.c;
                        if (currentId != segmentId) {
                           n7.k found = queue.l(segmentId, segment);
                           if (found == null) {
                              // With no segment found for this id, the loop retries at the next
                              // index.
                              continue;
                           }
                           segment = found;
                        }
                        Object received = queue.A(segment, cell, index, waiter);
                        // On this result the waiter, when it is a C0_2, is given the segment and
                        // cell, and the pass ends with element unchanged.
                        if (received == n7.e_2.m) {
                           C0_2 waiting;
                           if ((Object) waiter instanceof C0_2) {
                              waiting = (C0_2) (Object) waiter;
                           } else {
                              waiting = null;
                           }
                           if (waiting != null) {
                              waiting.a(segment, cell);
                           }
                           queue.C(index);
                           segment.i();
                           break;
                        }
                        // Any result other than n7.e_2.o becomes the element, except n7.e_2.n,
                        // which throws.
                        if (received != n7.e_2.o) {
                           if (received == n7.e_2.n) {
                              throw new IllegalStateException("unexpected");
                           }
                           segment.b();
                           element = received;
                           break;
                        }
                        // Otherwise the same loop retries; segment.b() runs first only for an
                        // index below queue.p().
                        if (index < queue.p()) {
                           segment.b();
                        }
                     }
                  }
                  // An n7.i_2 element is dropped to null, so it ends the drain just like a pass
                  // that found nothing.
                  boolean closed = element instanceof n7.i_2;
                  handled = null;
                  if (closed) {
                     element = null;
                  }
                  if (element != null) {
                     k0_2 deferred = ((UpdateRequest) element).channel;
                     // With a null cause a CancellationException is used, so every failed request
                     // still receives a non-null failure.
                     Throwable failure = cause == null
                             ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                             : cause;
                     deferred.Q(new l7.t_2(failure, false));
                     handled = unit;
                  }
               } while (handled != null);
               return unit;
            }
      }
      // Only kind 0 returns a result.
      throw new IllegalArgumentException();
   }
}
